package org.bradetia.util.ldap;

import java.util.ArrayList;
import java.util.List;

import javax.naming.ldap.LdapName;

import org.bradetia.binding.POID;

/** Maps LDAP names to the names used by the in-memory directory. */
public final class LdapHelper
{
    private LdapHelper()
    {
    }

    /**
     * The POID name of {@code dn}: the values of its RDNs below {@code baseDN}, outermost first, joined by POID.STRUCTURE_SEPARATOR ("/");
     * the value of its last RDN when there is no base or the base does not contain {@code dn}.
     */
    public static String mapDN2PoidName(LdapName dn, LdapName baseDN)
    {
        if (dn.isEmpty())
        {
            // An empty dn gives an empty name.
            return "";
        }
        // LdapName index 0 is the rightmost RDN, so starting at baseDN.size() skips the base.
        // Example: dn "cn=a,ou=b,o=c" with base "o=c" gives "b/a". A dn equal to the base gives
        // only its last RDN.
        int from = baseDN != null && dn.size() > baseDN.size() && dn.startsWith(baseDN) ? baseDN.size() : dn.size() - 1;
        List<String> values = new ArrayList<>();
        for (int i = from; i < dn.size(); i++)
        {
            values.add(dn.getRdn(i).getValue().toString());
        }
        return String.join(String.valueOf(POID.STRUCTURE_SEPARATOR), values);
    }
}
