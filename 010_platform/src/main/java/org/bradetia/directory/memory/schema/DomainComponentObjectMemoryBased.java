package org.bradetia.directory.memory.schema;

import javax.naming.ldap.Rdn;

import org.bradetia.directory.memory.InformationDirectoryMemory;
import org.bradetia.directory.schema.DomainComponentObject;

/** The base entry of the in-memory directory (stand-in for the LDAP server); contexts and adapters are its children. */
public class DomainComponentObjectMemoryBased extends DirectoryEntryMemoryBased implements DomainComponentObject
{
    public DomainComponentObjectMemoryBased(InformationDirectoryMemory infoDir)
    {
        // No parent and no attribute type, so the DN is the base itself. getCommonName is
        // overridden and does not return the value passed here.
        super(infoDir, null, null, infoDir.getBase());
    }

    /** The value of the most significant RDN of the base (e.g. "example" for o=example). */
    @Override
    public String getDomainComponent()
    {
        // size()-1 is the leftmost RDN, e.g. dc=example for dc=example,dc=com, which gives
        // "example".
        Rdn rdn = getLdapName().getRdn(getLdapName().size() - 1);
        return String.valueOf(rdn.getValue());
    }

    @Override
    public String getCommonName()
    {
        return getDomainComponent();
    }
}
