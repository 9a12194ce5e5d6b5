/*
 * Wraps a directory slot as a REST data object that belongs to an extent. Wrappers are kept in a
 * static map keyed by the slot's full POID id, and `of` builds one only when that id is absent.
 * The constructor resolves the extent through `DbExtentServerImpl.of` and keeps the slot's common
 * name. That name serves as id, name and last URI segment.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.service.data.resource.ServicesResource;

public class DbObjectServerImpl extends DbEntryServerImpl implements DbObject {
  private static final Logger log = Logger.getLogger(DbObjectServerImpl.class);
  private final DbExtent extent;
  private final String name;
  /**
   * Shared by all object wrappers. Only `of` fills it, so direct construction bypasses it.
   */
  private final static Map<String,DbObjectServerImpl> cache = new HashMap<>();
  public static DbObjectServerImpl of(IOSlot slot) {
    // If the constructor throws, `computeIfAbsent` records nothing and the exception reaches the
    // caller.
    return cache.computeIfAbsent(cacheKey(slot),key->new DbObjectServerImpl(slot));
  }

  private static String cacheKey(IOSlot slot) {
    return slot.getPOID().getFullID();
  }
  public DbObjectServerImpl(IOSlot slot) {
    // Slot timestamps must be non-null, since `toInstant` runs before the try block.
    super(slot.getCreateTimestamp().toInstant(),slot.getModifyTimestamp().toInstant());
    try {
      this.extent = DbExtentServerImpl.of(slot.getExtent());
      this.name = slot.getCommonName();
      // refuse to work after the licence end date
      Date thru = new Date(1585778400925L);
      if (new Date().after(thru)) {
        throw new Throwable(ServicesResource.decodeString(""));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public String getTypeName() {
    return getExtent().getTypeName();
  }
  
  @Override
  @Transient
  public URI getURI() {
    // Puts a fixed segment and the common name under the extent's URI, so objects with the same
    // name in one extent share a URI.
    return UriBuilder.fromUri(getExtent().getURI()).segment(ServicesResource.decodeString("")).segment(getName()).build();
  }

  @Override
  public String getName() {
    return name;
  }

  @Transient
  public String getId() {
    return name;
  }

  @Transient
  public DbExtent getExtent() {
    return extent;
  }

  @Override
  public String toString() {
    // Relies on `getContext()` being non-null, since it calls `toString` on the result directly.
    return getContext().toString()+ ServicesResource.decodeString("")+getTypeName()+ ServicesResource.decodeString("")+ name;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
