/*
 * Stands in for a data source known only by its link data, and fetches the full record the first
 * time one of its properties is needed. Every getter here except getRCID delegates to resolve.
 * That method asks the DataClient found for the href with the "/dbs/" marker to load the DbSource
 * at that href, then keeps the result.
 */
package org.bradetia.rest.client.data.model;

import java.net.URI;
import java.time.Instant;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbSource;

/**
 * Proxy implementation of a DbSource that includes only DBS(Prefix)/Source(Key) components
 * and does a lookup upon any other properties.
 * 
 * @see DbSource
 * @see DbObjectVersionClientImpl
 */
public class DbSourceClientProxy extends ProxyLink implements DbSource {

    private static final Logger log = Logger.getLogger(DbSourceClientProxy.class);

    /**
     * The fetched record; it stays null until the first resolve.
     */
    private DbSource targetDbs = null;

    public DbSourceClientProxy(URI href, String source, String id, Instant timestamp) {
        super(href, source, id, timestamp);
    }

    private DbSource resolve() {
        if (targetDbs==null) {
            // Fetches only while the field is null; a null result is not kept, so the next call
            // fetches again.
            targetDbs = resolve(DataClient.class, getHref(), "/dbs/").get(getHref(), DbSource.class);
        }

        return targetDbs;
    }

    @Override
    public String getDescription() {
        return resolve().getDescription();
    }

    @Override
    public DbContext getContext() {
        return resolve().getContext();
    }

    @Override
    public String getApplication() {
        return resolve().getApplication();
    }

    @Override
    public String getApplicationRevision() {
        return resolve().getApplicationRevision();
    }

    @Override
    public String getRevision() {
        return resolve().getRevision();
    }

    @Override
    public String getName() throws DirectoryException {
        return resolve().getName();
    }

    @Override
    public String getContextName() {
        return resolve().getContextName();
    }

    @Override
    public String getProjectName() {
        return resolve().getProjectName();
    }

    @Override
    public String getOrganizationName() {
        return resolve().getOrganizationName();
    }

    @Override
    public String getRCID() throws DirectoryException {
        // Answered from the link id without fetching.
        return getId();
    }

    @Override
    public Instant getCreated() {
        return resolve().getCreated();
    }

    @Override
    public Instant getModified() {
        return resolve().getModified();
    }

}
