/*
 * Represents a database object on the client, with one shared instance per type and name held in a
 * static map. of builds the key from type name and name through a POID full id, creates and
 * registers an instance when none exists, and then sets the plain name on it. The extent is set
 * separately and is needed by getURI.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObject;

/**
 * Client-side default database object implementation
 */
public class DbObjectClientImpl implements DbObject {
  private static final Logger log = Logger.getLogger(DbObjectClientImpl.class);

  private DbExtent extent = null;
  private String name;
  private Instant created;
  private Instant modified;
  
  private DbObjectClientImpl(String id) {
    // The name first holds the cache key; of replaces it with the plain name, so getId and getName
    // don't return the key.
    this.name = id;
    cache.put(id, this);
  }
  
  public @Transient URI getURI() {
    // Extent URI plus "o" and the name, so setExtent must have been called before.
    return UriBuilder.fromUri(getExtent().getURI())
            .segment("o")
            .segment(getName())
            .build();
  }

  @Override
  public String getId() {
    return name;
  }
  
  @Override
  public DbExtent getExtent() {
    return extent;
  }

  public void setExtent(DbExtent extent) {
    this.extent = extent;
  }

  @Override
  public String getName() {
    return name;
  }

  private void setName(String name) {
    this.name = name;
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
  
  public String toString() {
    return getContext() + ": " + getTypeName() + " '" + getName() + "'";
  }
  
  // static methods
  
  private static final Map<String,DbObjectClientImpl> cache = new HashMap<>();

  public static DbObjectClientImpl lookup(String id) {
    return cache.get(id);
  }
  
  public static DbObjectClientImpl of(String typeName, String name) {
    // The key is the full id of a POID with empty first and last parts, so equal type and name
    // give the same key and thus the same shared instance.
    String key = getKey(typeName,name);
    DbObjectClientImpl dbo = lookup(key);
    if (dbo == null) {
      dbo = new DbObjectClientImpl(key);
      dbo.setName(name);
    }
    return dbo;
  }
  
  private static String getKey(String typeName,String name) {
    return POID.of("",typeName,name,"").getFullID();
  }
  
  /**
   * Searches the map values for this instance and removes the first entry whose value equals it.
   */
  public static void evict(DbObjectClientImpl dbObject) {
    // the cache key is not kept once the name has been set
    cache.values().remove(dbObject);
  }
}
