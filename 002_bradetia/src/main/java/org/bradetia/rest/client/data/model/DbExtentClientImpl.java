/*
 * Represents a database extent on the client and keeps one shared instance per key in a static
 * map, so repeated requests for the same extent return the same object. of(id) returns the cached
 * instance or creates one, and the private constructor registers each new instance itself.
 * of(context, typeName) derives the key from the context and type, then sets type and context on
 * the shared instance, which getURI needs. evict drops an instance so that the next of call
 * creates a fresh one.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;

/**
 * Client-side default database extent implementation
 */
public class DbExtentClientImpl implements DbExtent {
  private static final Logger log = Logger.getLogger(DbExtentClientImpl.class);

  private final String id;
  private DbContext context;
  private String typeName;
  private Instant created;
  private Instant modified;
  
  private DbExtentClientImpl(String id) {
    this.id = id;
    this.context = null;
    this.typeName = null;
    // Registration happens here, so an instance is reachable through lookup from construction
    // until evicted.
    cache.put(id, this);
  }
  
  public @Transient URI getURI() {
    // Builds the context URI plus "xtents" and the type name. Context and type must be set first,
    // as of(DbContext, String) does.
    return UriBuilder.fromUri(getContext().getURI())
            .segment("xtents")
            .segment(getTypeName())
            .build();
  }

  @Override
  public String getId() {
    return id;
  }

  public DbContext getContext() {
    return context;
  }

  public void setContext(DbContext context) {
    this.context = context;
  }

  public String getTypeName() {
    return typeName;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public Instant getCreated() {
    return created;
  }

  public void setCreated(Instant created) {
    this.created = created;
  }

  public Instant getModified() {
    return modified;
  }

  public void setModified(Instant modified) {
    this.modified = modified;
  }
  
  @Override
  public String toString() {
    return "context=" 
            + (context == null 
              ? "<null>"
              : context.getContextType() + " " + context.getContextName())
            + ", type=" + typeName;
  }
  
  // static methods
  
  private static final Map<String,DbExtentClientImpl> cache = new HashMap<>();
  
  public static DbExtentClientImpl lookup(String id) {
    // Returns null if the id was never registered or has been evicted.
    return cache.get(id);
  }

  public static DbExtentClientImpl of(String id){
    DbExtentClientImpl cachedDbe = lookup(id);
    if (cachedDbe == null) {
      cachedDbe = new DbExtentClientImpl(id);
    }
    return cachedDbe;
  }
  
  public static DbExtentClientImpl of(DbContext dbc, String typeName) {
    // Existing entries are reused, but type and context are overwritten on each call, so the
    // latest context passed applies to every holder of the instance.
    DbExtentClientImpl dbe = of(getKey(dbc.getDbId(), dbc.getContextType(), dbc.getContextName(), typeName));
    dbe.setTypeName(typeName);
    dbe.setContext(dbc);
    return dbe;
  }

  // internal static method
  static String getKey(String dbId, String contextType, String contextName, String typeName) {
    // Key form is "/" dbId "/" context id "/" typeName. For example, dbId "db1" and type "Person"
    // give "/db1/" + context id + "/Person", with the context id produced by
    // DbContext.toContextId.
    return "/" + dbId + "/" + DbContext.toContextId(contextType, contextName) + "/" + typeName;
  }

  public static void evict(DbExtentClientImpl dbExtent) {
    // Removes by id. Instances already handed out stay usable, but of and lookup no longer return
    // them.
    cache.remove(dbExtent.getId());
  }
}
