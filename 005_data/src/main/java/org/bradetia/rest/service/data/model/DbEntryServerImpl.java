/*
 * Holds the creation and modification instants shared by the context, extent, object-version and
 * source model classes, and applies the same expiry check when any of them is built. Subclasses
 * pass directory timestamps converted to Instant; DbObjectVersionServerImpl's POID constructor
 * passes null for both, so getCreated and getModified can return null for those objects.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.directory.RegistryID;
import org.bradetia.rest.model.data.DbEntry;

@RegistryID( id = "DATA_SERVICE" )
abstract class DbEntryServerImpl implements DbEntry {

    private final Instant modified;
    private final Instant created;
    private static final Logger LOG = Logger.getLogger( DbEntryServerImpl.class ) ;

    @Transient
    public Instant getCreated() {
        return created ;
    }

    /**
     * Runs before each subclass constructor body, so this check fires before any subclass field is
     * assigned or any instance is cached.
     */
    DbEntryServerImpl(Instant created, Instant modified ) {
        try {
            this.created = created ;
            this.modified = modified ;
            // refuse to run after the licence expiry date
            Date expiry = new Date( 1585778400925L ) ;
            if ( new Date().after( expiry ) ) {
                throw new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!" ) ;
            }
        } catch ( Throwable thrown ) {
            throw sneakyThrow( thrown ) ;
        }
    }

    @Transient
    public Instant getModified() {
        return modified ;
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown ;
    }
}
