package org.bradetia.directory.rest;

import java.net.URI;
import java.util.Objects;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.ldap.LdapName;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DBID;
import org.bradetia.directory.rest.schema.DirectoryEntryRESTBased;
import org.bradetia.directory.schema.Context;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.util.ldap.LdapHelper;

/**
 * Represents a <i>Directory Base ID</i> backed by a data self URI of the
 * REST data service.
 * <p>
 * The ID can be converted into an LDAP Distinguished Name and into its
 * string ID form.
 *
 */
public class RestDBID extends DBID {

    private final static Logger log = Logger.getLogger( RestDBID.class );


    private final DataSelfURI dsURI;


    /**
     * Creates a new RestDBID from the REST URI.
     *
     * @param uri   self URI of the entity
     */
    public RestDBID( URI uri ) {
        this.dsURI = new DataSelfURI( uri );
    }

    /**
     * Creates a new RestDBID by appending the given name to the name of an existing one.
     *
     * @param dbid  base ID
     * @param rdn   name to append
     */
    public RestDBID( RestDBID dbid, Name rdn ) throws InvalidNameException {
        // LdapName.addAll appends rdn at the most specific end, so base "dc=x" plus "cn=a" gives
        // "cn=a,dc=x". The call returns the name it was invoked on, which is why the cast holds.
        final LdapName compositeName = (LdapName) dbid.toName().addAll( rdn );
        this.dsURI = DataSelfURI.fromDN( compositeName );
    }


    /**
     * Returns this ID as X500 Distinguished Name (DN).
     */
    @Override
    public String toDN() {
        return dsURI.toDn().toString();
    }

    /**
     * Returns this ID as LDAP name.
     */
    @Override
    public LdapName toName() {
        return dsURI.toDn();
    }

    @Override
    public String toString() {
        return dsURI.toId();
    }

    @Override
    public int hashCode() {
        // Equality and hash use only the self URI, while the ordering below uses the string ID.
        int hash = 5;
        hash = 61 * hash + Objects.hashCode( this.dsURI );
        return hash;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        final RestDBID other = (RestDBID) obj;
        return Objects.equals( this.dsURI, other.dsURI );
    }

    @Override
    public int compareTo( DBID o ) {
        // Only RestDBIDs are comparable, and they are ordered by string ID.
        if ( o instanceof RestDBID )
            return toString().compareTo( o.toString() );
        throw new IllegalArgumentException( "cannot compare incompatible DBIDs" );
    }

    /**
     * Maps a REST DirectoryEntry to an in-memory POID.
     * The outermost Context entry in the path between the current entry and the
     * root entry is used for mapping the RCID and as base for a RDN.
     *
     * @param entry     entry to map to POID
     * @return          POID for identifying the data item in the Directory Entry
     */
    public static POID mapToMemoryPOID( DirectoryEntryRESTBased entry ) {

        // Walks up to the root, with later matches overwriting earlier ones. contextEntry
        // therefore ends as the Context ancestor nearest the root, or null. The entry itself is
        // not checked.
        DirectoryEntryRESTBased parentEntry = entry.getParent();
        DirectoryEntryRESTBased contextEntry = null;
        if ( parentEntry != null )
        do {
            if ( Context.class.isAssignableFrom( parentEntry.getClass() ) )
                contextEntry = parentEntry;
            parentEntry = parentEntry.getParent();
        } while ( parentEntry != null );

        final String name = entry.getDBID().toDN();
        String memoryPoidName;
        String rcidPath;
        try {
            final LdapName ldapName = new LdapName( name );
            final LdapName baseDN = contextEntry == null ? null : new LdapName( contextEntry.getDBID().toDN() );
            memoryPoidName = LdapHelper.mapDN2PoidName( ldapName, baseDN );
            // Defaults to the parent DN, so "cn=a,ou=b,dc=x" gives "ou=b,dc=x". When there is a
            // Context ancestor, its DN is used instead.
            rcidPath = ldapName.getPrefix( ldapName.size() - 1 ).toString();
            if ( baseDN != null )
                rcidPath = baseDN.toString();
        }
        catch ( InvalidNameException ex ) {
            throw new IllegalStateException( "cannot convert name of entry " + name, ex );
        }

        String rcid = entry.getBase().getDBID().toDN();
        // Only base DNs starting with ".x500" are rewritten: to ".x500-" plus the path, or to
        // ".x500" alone when the path is empty. For example, the path "ou=b,dc=x" gives
        // ".x500-ou=b,dc=x".
        if ( rcid.startsWith( ".x500" ) ) {
            rcid = ".x500" + (
                    rcidPath.isEmpty() ? "" : "-" + rcidPath );
        }

        // The version part is the entry's modify timestamp in version-string form.
        final POID memoryPOID = new POID(
                rcid,
                entry.getAPIClass(),
                memoryPoidName,
                entry.getModifyTimestamp().getVersionString() );

        return memoryPOID;
    }
}
