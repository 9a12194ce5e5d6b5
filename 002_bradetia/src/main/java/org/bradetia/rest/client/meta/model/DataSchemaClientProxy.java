/*
 * Stands in for a data schema known only by its link. The name comes from the link id without any
 * request; every other getter fetches the full schema from the server on first use and delegates
 * to it.
 */
package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.time.Instant;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.meta.MetaClient;
import org.bradetia.rest.model.meta.DataSchema;

/**
 * Data Schema Proxy
 */
public class DataSchemaClientProxy extends ProxyLink implements DataSchema {

    static private final Logger log = Logger.getLogger(DataSchemaClientProxy.class);

    private DataSchemaClientImpl impl = null;

    public DataSchemaClientProxy(URI href, String source, String id, Instant timestamp) {
        super(href, source, id, timestamp);
    }

    /** Resolve any missing data by sending a request to the server.
     *
     */
    private DataSchema resolve() {

        // The fetched schema is cached in impl, so only the first call reaches the server. The
        // meta client for "/dataSchemas/" is found from the href, then a GET on that href yields a
        // Resource whose data must be a DataSchemaClientImpl, or the cast throws
        // ClassCastException.
        if (impl == null) {
            // obtain the meta client responsible for this data schema
            MetaClient metaClient = resolve(MetaClient.class, getHref(), "/dataSchemas/");

            impl = (DataSchemaClientImpl) metaClient.getClient().target(getHref()).request().get(Resource.class).getData();

        }
        return impl;
    }

    @Override
    public String getName() {
        return getId();
    }

    @Override
    public String getVersion() {
        return resolve().getVersion();
    }

    @Override
    public String getDescription() {
        return resolve().getDescription();
    }

    @Override
    public Set<org.bradetia.jdict.Class> getTypes() {
        return resolve().getTypes();
    }

    @Override
    public org.bradetia.jdict.Class getType(String typeName) {
        return resolve().getType(typeName);
    }

}
