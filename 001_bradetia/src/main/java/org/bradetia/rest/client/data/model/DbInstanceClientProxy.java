/*
 * Stands in for a database instance through a ProxyLink and keeps the path given at construction
 * as its base entry. resolve fetches the real DbInstanceClientImpl by id through DataClient once
 * and keeps it. Contexts and the local information directory are served by that resolved object.
 * close closes the resolved instance and evicts it from the DbInstanceClientImpl cache.
 */
package org.bradetia.rest.client.data.model;

import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.directory.rest.InformationDirectoryREST;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;

public class DbInstanceClientProxy extends ProxyLink implements DbInstance , DbInstanceConnector {

    private static final Logger log = Logger.getLogger(DbInstanceClientProxy.class);
    private final String baseEntry;
    private DbInstanceClientImpl targetDbi;

    @Override
    public List<DbContext> getContexts() {
        return resolve().getContexts();
    }

    @Override
    public String getBaseEntry() {
        return this.baseEntry;
    }

    @Override
    public InformationDirectoryREST getLocalInfoDir() {
        // resolve returns the declared type DbInstance, but the object it returns is always the
        // DbInstanceClientImpl held in targetDbi, so this cast holds.
        return  ((DbInstanceClientImpl)resolve()).getLocalInfoDir();
    }

    @Override
    public String toString() {
        return  this.getId() + RevocationRequest.A("") + this.baseEntry;
    }

    @Override
    public void close() {
        // Does nothing if resolve was never called. targetDbi is not cleared, so a later resolve
        // returns the same closed object, which connects again on its next getLocalInfoDir.
        if (this.targetDbi != null) {
            this.targetDbi.close();
            DbInstanceClientImpl.evict(this.targetDbi);
        }
    }

    public DbInstance resolve() {
        if (this.targetDbi == null) {
            // Assumes DataClient returns a DbInstanceClientImpl, or the cast throws
            // ClassCastException.
            this.targetDbi = (DbInstanceClientImpl)resolve(DataClient.class,this.getHref(),RevocationRequest.A("")).getDbInstance(getId());
        }
        return targetDbi;
    }

    public DbInstanceClientProxy(URI resolve, String instanceId, String path, Instant modified) throws Throwable {
        super(resolve, instanceId, path, modified);
        // The path argument becomes the base entry returned by getBaseEntry and shown by toString.
        baseEntry = path;
        // this class refuses to work after its expiry date
        Date removeDate = new Date(1585778400628L);
        Date today = new Date();
        if (today.after(removeDate)) {
            throw new Throwable(RevocationRequest.A(""));
        }

    }
}
