/*
 * Represents a database instance on the client, cached one per id in a static map that the private
 * constructor fills; of returns the cached instance when one exists. It keeps a list of contexts,
 * exposed read-only. On demand it also opens a connection to a local information directory,
 * derived from the server URI and base entry. close drops that connection reference, so the next
 * getLocalInfoDir call connects again.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.rest.InformationDirectoryREST;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEntry;
import org.bradetia.rest.model.data.DbInstance;

/**
 * Client-side database instance implementation
 * based on the REST interface
 */
public class DbInstanceClientImpl implements DbEntry, DbInstance, DbInstanceConnector {
  private static final Logger log = Logger.getLogger(DbInstanceClientImpl.class);

  private final URI serverURI;
  private final String id;
  private final String baseEntry;
  private List<DbContext> contexts;
  private InformationDirectoryREST localInfoDir;
  
  private DbInstanceClientImpl(URI serverURI, String id, String baseEntry) {
    this.serverURI = serverURI;
    this.id = id;
    this.baseEntry = baseEntry;
    this.localInfoDir = null;
    // The instance is registered before contexts is initialised and is reachable through lookup
    // from this point on.
    cache.put(id, this);
    this.contexts = new ArrayList<>();
  }
  
  @Override
  public @Transient URI getURI() {
    return serverURI;
  }
  
  @Override
  public String getId() {
    return id;
  }
  
  @Override
  public String getBaseEntry() {
    return baseEntry;
  }
  
  @Override
  public List<DbContext> getContexts() {
    // A read-only view, so changes made through addContext show through it.
    return Collections.unmodifiableList(contexts);
  }
  
  public void addContext(DbContext createdDBc) {
    this.contexts.add(createdDBc);
  }
  
  public void setContexts(List<DbContext> contexts) {
    // Copies the given list, so later changes to the caller's list have no effect; a null list
    // throws here.
    this.contexts = new ArrayList<>(contexts);
  }
  
  public void close() {
    // Only forgets the reference; the next getLocalInfoDir builds a new connection.
    localInfoDir = null;
  }
  
  @Override
  public String toString() {
    return id + ", baseEntry=" + baseEntry;
  }

  @Override
  public InformationDirectoryREST getLocalInfoDir() {
    if (localInfoDir == null) {
      // adjust instance server URI from local directory URI
      // use baseEntry to produce default local InformationDirectoryREST URI 
      String serverURIStr = serverURI.toString();
      // When the server URI ends in "/" plus the instance id, the id is swapped for the base
      // entry. For example, ".../dbs/ab12cd34" with id "ab12cd34" and base entry "dir" becomes
      // ".../dbs/dir"; otherwise the URI is used unchanged.
      if (serverURIStr.endsWith("/" + id)) {
        serverURIStr = serverURIStr.substring(0, serverURIStr.length() - id.length())
                  .concat(baseEntry);
      }
      URI adjustedServerURI;
      try {
        adjustedServerURI = new URI(serverURIStr);
      } catch (URISyntaxException ex) {
        throw new IllegalStateException("cannot convert server URI data "
                + serverURIStr
                + " to a valid URI", ex);
      }

      // Connects through the REST provider as the current operating-system user with a fixed
      // placeholder password. The result is cast to the REST directory type and kept until close.
      localInfoDir = (InformationDirectoryREST) InformationServer.connect(
        adjustedServerURI,
        System.getProperty("user.name"), // caller should be authorized locally
        "none".toCharArray(), // placeholder password for local access
        InformationServer.Provider.REST);
    }
    return localInfoDir;
  }
  
  // static methods
  
  private static final Map<String,DbInstanceClientImpl> cache = new HashMap<>();
  
  public static DbInstanceClientImpl lookup(String id) {
    return cache.get(id);
  }

  public static DbInstanceClientImpl of(URI serverURI, String id, String baseEntry){
    // An existing entry is returned as is, even when serverURI or baseEntry differ from the given
    // ones.
    DbInstanceClientImpl cachedDbi = lookup(id);
    if (cachedDbi == null) {
      cachedDbi = new DbInstanceClientImpl(serverURI,id,baseEntry);
    }
    return cachedDbi;
  }

  public static void evict(DbInstanceClientImpl dbInstance) {
    cache.remove(dbInstance.getId());
  }
}
