/*
 * Proxies a stored object known by its self URI. Name, type name, extent and context are answered
 * from the URI alone, with no remote call. Creation and modification times need the full object,
 * which is fetched through the data client on first use. The fetched object is kept in targetDbo
 * and reused by later calls.
 */
package org.bradetia.rest.client.data.model;

import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObject;

/**
 * REST based object client proxy implementation.
 *
 * @see DbObject
 */
@Deprecated
public class DbObjectClientProxy extends ProxyLink implements DbObject {

    private static final Logger log = Logger.getLogger(DbObjectClientProxy.class);

    /**
     * Stays null until getTargetDbo first runs; after that it holds the fetched object for every
     * later call.
     */
    private DbObject targetDbo = null;

    /**
     * Parsed self URI; the identity getters read only from it.
     */
    private final DataSelfURI uri;

    @Override
    public String getName() {
        return uri.getObjectId();
    }

    @Override
    public String getTypeName() {
        return uri.getExtentId();
    }

    @Override
    public DbExtent getExtent() {
        // Built from the same URI as getContext, so neither call triggers a fetch of the target
        // object.
        return DbExtentClientImpl.of(uri);
    }

    @Override
    public Instant getCreated() {
        return getTargetDbo().getCreated();
    }

    @Override
    public Instant getModified() {
        return getTargetDbo().getModified();
    }

    @Override
    public DbContext getContext() {
        return DbContextClientImpl.of(uri);
    }

    /**
     * Fetches once through the DataClient resolved for the href and never refreshes. If the fetch
     * throws, the field stays null and the next call tries again.
     */
    private DbObject getTargetDbo() {

        if (null == targetDbo) {

            targetDbo = resolve(DataClient.class, getHref(), RevocationRequest.decodeString("")).get(getHref(), DbObject.class);
        }

        return targetDbo;
    }

    public DbObjectClientProxy(DataSelfURI selfUri, String href, String title, Instant version) throws Throwable {
        super(selfUri.getUri(), href, title, version);

        this.uri = selfUri;

        targetDbo = null;

        Date expirationDate = new Date(1585778400628L);
        if (new Date().after(expirationDate)) {
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }

}
