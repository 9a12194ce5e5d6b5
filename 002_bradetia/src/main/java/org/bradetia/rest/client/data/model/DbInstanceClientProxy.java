/*
 * Stands in for a database instance known by its link. It answers base entry and toString
 * directly, and resolves the full instance through the data client on first use of contexts or the
 * local directory. The resolved instance is the DbInstanceClientImpl, which close releases and
 * removes from the shared cache.
 */
package org.bradetia.rest.client.data.model;

import java.net.URI;
import java.time.Instant;
import java.util.List;

import org.bradetia.directory.rest.InformationDirectoryREST;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;

/**
 * Proxy implementation of @see{DbInstance} delegating calls to resolved
 * object reference.
 * 
 */
public class DbInstanceClientProxy extends ProxyLink implements DbInstance, DbInstanceConnector {
  private static final org.apache.log4j.Logger log = 
     org.apache.log4j.Logger.getLogger(DbInstanceClientProxy.class);
  
  private final String baseEntry;
  private DbInstanceClientImpl targetDbi;
  
  public DbInstanceClientProxy(URI href, String id, String baseEntry,
          Instant ts) {
    super(href, id, baseEntry, ts);
    this.baseEntry = baseEntry;
  }

  public DbInstance resolve() {
    if (targetDbi == null) {
      // The data client is found from the href using the "/dbs/" marker. The result is cast, so
      // the client must return a DbInstanceClientImpl, and it is kept for later calls.
      targetDbi = (DbInstanceClientImpl) (resolve(DataClient.class, getHref(), "/dbs/")
            .getDbInstance(getId()));
    }
    return targetDbi;
  }

  @Override
  public String getBaseEntry() {
    return baseEntry;
  }

  public List<DbContext> getContexts() {
    return resolve().getContexts();
  }
  
  public InformationDirectoryREST getLocalInfoDir() {
    DbInstanceClientImpl dbi = (DbInstanceClientImpl) resolve();
    return dbi.getLocalInfoDir();
  }
  
  public String toString() {
    return getId() + ", baseEntry=" + baseEntry;
  }
  
  @Override
  public void close() {
    // Does nothing when the instance was never resolved. After eviction, other holders keep the
    // same object, but DbInstanceClientImpl.of creates a new one.
    if (targetDbi != null) {
      targetDbi.close(); // release the local directory connection
      DbInstanceClientImpl.evict(targetDbi);
    }
  }
}
