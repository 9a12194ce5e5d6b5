/*
 * Declares a database instance that lists its contexts and has an identifier, a URI, a base entry
 * and a close operation.
 */
package org.bradetia.rest.model.data;

import java.net.URI;
import java.util.List;

public interface DbInstance {

    public List<DbContext> getContexts();

    public String getId();

    public URI getURI();

    public String getBaseEntry();

    public void close();
}
