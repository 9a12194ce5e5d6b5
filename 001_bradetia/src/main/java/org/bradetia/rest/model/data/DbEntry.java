package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;

public interface DbEntry {

    /**
     * Return the identifier that may be used to get a representation of this entry via HTTP
     */
    @Transient
    public URI getURI();

    public default Instant getCreated() {
        return null;
    }

    public default Instant getModified() {
        return null;
    }

}
