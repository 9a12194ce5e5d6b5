/*
 * Stands in for a database object known by its link. It reads database id, context id, type name
 * and name from the link path, and fetches the object from the server only for creation and
 * modification times. The fetched object is cached in the proxy. getContext and getExtent build
 * client-side context and extent objects from the link on every call, and the extent comes from
 * the shared DbExtentClientImpl cache.
 */
package org.bradetia.rest.client.data.model;

import java.io.File;
import java.net.URI;
import java.time.Instant;

import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.util.StringHelper;

/**
 * Proxy implementation of @see{DbObject} delegating calls to resolved
 * object reference.
 * 
 */
public class DbObjectClientProxy extends ProxyLink implements DbObject {
  private static final org.apache.log4j.Logger log = 
     org.apache.log4j.Logger.getLogger(DbObjectClientProxy.class);
  
  private DbObject targetDbo = null;
  
  /**
   * Field initializers run after the ProxyLink constructor, so getHref is already set. Each
   * pattern expects .../dbs/ then 8 lowercase hex digits /contexts/ context /xtents/ word
   * characters /o/ name. For example, ".../dbs/0a1b2c3d/contexts/main/xtents/Person/o/alice" gives
   * "0a1b2c3d", "main" and "Person". A path that doesn't match leaves the field null.
   */
  private final String dbId     = StringHelper.matchGroup(getHref().getPath(), 
          ".+/dbs/([\\dabcdef]{8,8})/contexts/[^/]+/xtents/\\w+/o/.+", 1).orElse(null);
  private final String contextId = StringHelper.matchGroup(getHref().getPath(), 
          ".+/dbs/[\\dabcdef]{8,8}/contexts/([^/]+)/xtents/\\w+/o/.+", 1).orElse(null);
  private final String typeName = StringHelper.matchGroup(getHref().getPath(), 
          ".+/dbs/[\\dabcdef]{8,8}/contexts/[^/]+/xtents/(\\w+)/o/.+", 1).orElse(null);
  private final String name;
  
  public DbObjectClientProxy(URI href, String source, String id,
          Instant timestamp) {
    super(href, source, id, timestamp);
    // The name is the last path segment ("alice" in the example above), taken whether or not the
    // patterns matched.
    this.name = new File(href.getPath()).getName();
  }

  private DbObject resolve() {
    if (targetDbo == null) {
      // The data client is found from the href using the "/dbs/" marker, and the first result is
      // kept for later calls.
      Object dboRaw = resolve(DataClient.class, getHref(), "/dbs/")
            .get(getHref(), DbObject.class);
      targetDbo = (DbObject) dboRaw;
    }
    return targetDbo;
  }

  @Override
  public DbContext getContext() {
    return DbContextClientImpl.of(new DataSelfURI(getHref()));
  }

  @Override
  public DbExtent getExtent() {
    // Also sets type and context on the shared cached extent for this key, replacing what earlier
    // callers had set.
    return DbExtentClientImpl.of(getContext(), typeName);
  }

  @Override
  public String getTypeName() {
    return typeName;
  }

  @Override
  public String getName() {
    return name;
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
