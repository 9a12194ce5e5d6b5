package org.bradetia.rest.model.data;

import java.net.URI;
import java.util.List;

/**
 * Does not extend DbEntry, so it has no created or modified times.
 */
public interface DbInstance {
    URI getURI();

    String getId();

    String getBaseEntry();

    /**
     * Returns a list of all project and organization contexts in the instance.
     */
    List<DbContext> getContexts();

    /**
     * Closes the database instance.
     */
    void close();
}
