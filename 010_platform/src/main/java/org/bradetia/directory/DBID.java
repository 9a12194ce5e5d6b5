package org.bradetia.directory;

import javax.naming.ldap.LdapName;

/** Directory Base ID: the distinguished name of a directory entry. */
public abstract class DBID implements Comparable<DBID>
{
    /** Returns this ID as X500 distinguished name string. */
    public abstract String toDN();

    /** Returns this ID as LDAP name. */
    public abstract LdapName toName();
}
