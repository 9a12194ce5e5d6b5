/*
 * Stands in for an extent known only by its link. It answers the type name from the link itself
 * and fetches the real extent from the server only when creation or modification time is
 * requested. The fetched extent is cached in the proxy after the first call, while getContext asks
 * the data client for the context on every call.
 */
package org.bradetia.rest.client.data.model;

import java.io.File;
import java.net.URI;
import java.time.Instant;

import javax.ws.rs.core.UriBuilder;

import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;

/**
 * Proxy implementation of @see{DbExtent} delegating calls to resolved
 * object reference.
 * 
 */
public class DbExtentClientProxy extends ProxyLink implements DbExtent {
  private static final org.apache.log4j.Logger log = 
     org.apache.log4j.Logger.getLogger(DbExtentClientProxy.class);
  
  private DbExtent targetDbe = null;
  private final String typeName;
  
  public DbExtentClientProxy(URI href, String source, String id,
          Instant timestamp) {
    super(href, source, id, timestamp);
    // The type name is the last path segment, so a path ending in "/xtents/Person" gives "Person".
    this.typeName = new File(href.getPath()).getName();
  }

  private DbExtent resolve() {
    if (targetDbe == null) {
      // The data client is located from the href using the "/xtents/" marker, and the result is
      // kept so later calls reuse it.
      targetDbe = resolve(DataClient.class, getHref(), "/xtents/")
            .get(getHref(), DbExtent.class);
    }
    return targetDbe;
  }

  @Override
  public DbContext getContext() {
    // Cuts the path at "/xtents/", so "/api/dbs/x/contexts/c/xtents/Person" becomes
    // "/api/dbs/x/contexts/c". If the marker is missing, index is -1 and substring throws.
    int index = getHref().getPath().indexOf("/xtents/");
    URI dbcHref = UriBuilder.fromUri(getHref())
            .replacePath(getHref().getPath().substring(0, index))
            .build();
    return resolve(DataClient.class, getHref(), "/dbs/")
            .get(dbcHref, DbContext.class);
  }

  @Override
  public String getTypeName() {
    return typeName;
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
