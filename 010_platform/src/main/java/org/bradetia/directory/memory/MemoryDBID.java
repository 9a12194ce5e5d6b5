/*
 * Wraps an LDAP name as a DBID. Equality, hashing and ordering follow LdapName's rules.
 */
package org.bradetia.directory.memory;

import javax.naming.ldap.LdapName;

import org.bradetia.directory.DBID;

/** DBID of an entry of the in-memory directory (stand-in for the LDAP server): its LDAP distinguished name. */
public class MemoryDBID extends DBID
{
    private final LdapName dn;

    public MemoryDBID(LdapName dn)
    {
        // The name is cloned on the way in and out, so callers cannot change the stored DN.
        this.dn = (LdapName) dn.clone();
    }

    @Override
    public String toDN()
    {
        return dn.toString();
    }

    @Override
    public LdapName toName()
    {
        return (LdapName) dn.clone();
    }

    @Override
    public int compareTo(DBID o)
    {
        // Compares with a DBID of any class through its LdapName, while equals only matches
        // another MemoryDBID.
        return dn.compareTo(o.toName());
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof MemoryDBID && dn.equals(((MemoryDBID) obj).dn);
    }

    @Override
    public int hashCode()
    {
        return dn.hashCode();
    }

    @Override
    public String toString()
    {
        return toDN();
    }
}
