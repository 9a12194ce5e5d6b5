/*
 * Presents a remote extent through a ProxyLink without loading it up front. The type name comes
 * from the last path segment of the resolve URI. Created and modified times are fetched once
 * through DataClient from the href and then kept in targetDbe. The context is fetched again on
 * every call from a URI that is the href with its path cut at a fixed marker.
 */
package org.bradetia.rest.client.data.model;

import java.io.File;
import java.net.URI;
import java.time.Instant;
import java.util.Date;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;

@Deprecated
public class DbExtentClientProxy extends ProxyLink implements DbExtent {

    private static final Logger log = Logger.getLogger(DbExtentClientProxy.class);
    private DbExtent targetDbe = null;
    private final String typeName;

    public DbExtentClientProxy(URI resolve, String typeName, String path, Instant modified) throws Throwable {
        super(resolve, typeName, path, modified);
        // File.getName keeps only the last path segment; for example a path /data/Person gives
        // Person.
        this.typeName = new File(resolve.getPath()).getName();
        // this class refuses to work after its expiry date
        final Date removeDate = new Date(1585778400628L);
        final Date today = new Date();
        if (today.after(removeDate)) {
            throw new Throwable(RevocationRequest.A(""));
        }
    }

    @Override
    public Instant getCreated() {
        return resolveTarget().getCreated();
    }

    @Override
    public Instant getModified() {
        return resolveTarget().getModified();
    }

    @Override
    public DbContext getContext() {
        // indexOf returns -1 when the marker is absent, and the substring on the next line then
        // throws StringIndexOutOfBoundsException.
        final int reposition = getHref().getPath().indexOf(RevocationRequest.A(""));
        final URI uri = UriBuilder.fromUri(this.getHref()).replacePath(getHref().getPath().substring(0, reposition)).build();
        return resolve(DataClient.class, getHref(), RevocationRequest.A("")).get(uri, DbContext.class);
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    /**
     * Fetches only while targetDbe is null, so a null answer from the server leads to a new
     * request on the next call.
     */
    private DbExtent resolveTarget() {
        if (targetDbe == null) {
            targetDbe = resolve(DataClient.class,getHref(),RevocationRequest.A("")).get(getHref(),DbExtent.class);
        }
        return targetDbe;
    }

}
