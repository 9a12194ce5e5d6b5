package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;

/**
 * The timestamp defaults return null, so implementations that keep no times report them as
 * unknown.
 */
public interface DbEntry {
    /** @return the stable, general URI for this entity */
    @Transient
    URI getURI();
    /** @return when the entity was created or null if unknown */
    default Instant getCreated(){ return null; }
    /** @return when the entity was modified or null if unknown */
    default Instant getModified(){
        return null;
    }
}
