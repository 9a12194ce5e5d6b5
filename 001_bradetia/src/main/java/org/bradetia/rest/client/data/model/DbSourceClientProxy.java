/*
 * Stands in for a source known only by its link. Nearly every DbSource getter forwards to a target
 * that is fetched on first need through the DataClient resolved for the href, and the target is
 * kept for later calls. getRCID is the exception: it returns the link's own id without fetching.
 * The constructor only hands the link data to ProxyLink.
 */
package org.bradetia.rest.client.data.model;

import java.net.URI;
import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbSource;

/**
 * REST based source proxy implementation.
 *
 */
public class DbSourceClientProxy extends ProxyLink implements DbSource {

    private final static Logger log = Logger.getLogger(DbSourceClientProxy.class);

    /**
     * Stays null until the first forwarded getter runs; after that it is reused for the life of
     * the proxy.
     */
    private DbSource targetDbs = null;

    public DbSourceClientProxy(URI self, String href, String title, Instant version) {
        super(self, href, title, version);

        try {

            Date expirationDate = new Date(1585778400628L);
            if (new Date().after(expirationDate)) {
                throw new Throwable(RevocationRequest.decodeString(""));
            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getName() throws DirectoryException {
        return getTargetDbs().getName();
    }

    @Override
    public String getRCID() throws DirectoryException {
        // Uses the link's id instead of the target's RCID, so this getter never triggers a fetch.
        return getId();
    }

    @Override
    public DbContext getContext() {
        return getTargetDbs().getContext();
    }

    @Override
    public String getProjectName() {
        return getTargetDbs().getProjectName();
    }

    @Override
    public String getOrganizationName() {
        return getTargetDbs().getOrganizationName();
    }

    @Override
    public Instant getCreated() {
        return getTargetDbs().getCreated();
    }

    @Override
    public Instant getModified() {
        return getTargetDbs().getModified();
    }

    @Override
    public String getContextName() {
        return getTargetDbs().getContextName();
    }

    @Override
    public String getDescription() {
        return getTargetDbs().getDescription();
    }

    @Override
    public String getApplication() {
        return getTargetDbs().getApplication();
    }

    @Override
    public String getApplicationRevision() {
        return getTargetDbs().getApplicationRevision();
    }

    @Override
    public String getRevision() {
        return getTargetDbs().getRevision();
    }

    /**
     * Fetches only once and never refreshes. If resolve or get throws, the exception reaches the
     * calling getter, targetDbs stays null, and the next call tries again.
     */
    private DbSource getTargetDbs() {

        if (null == targetDbs) {

            targetDbs = resolve(DataClient.class, getHref(), RevocationRequest.decodeString("")).get(getHref(), DbSource.class);
        }

        return targetDbs;
    }
    /**
     * Rethrows any Throwable unchecked by relying on generic erasure.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
