/*
 * Wraps a single directory event as a REST data-model entry that belongs to an event-log wrapper.
 * Wrappers are kept in a static map keyed by the event's full POID id, and `of` builds one only
 * when that id is absent. Most getters read straight through to the wrapped event. The URI nests
 * the event's full id under its log's URI, and `getTargets` rewrites each target's type for the
 * data model.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.security.Principal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.binding.InvalidOIDException;
import org.bradetia.binding.POID;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.service.data.resource.ServicesResource;
import org.bradetia.util.TimeStamp;

public class DbEventServerImpl extends DbEntryServerImpl implements DbEvent {
  private static final Map<String, DbEventServerImpl> cache = new HashMap<>();
  private static final Logger log = Logger.getLogger(DbEventServerImpl.class);
  private final DbEventLogServerImpl eventLog;
  private final Event event;
  private static final long buildId = 100120190123155001L;

  public DbEventServerImpl(DbEventLogServerImpl eventLog, Event event) {
    // The event has one time stamp, so it serves as both the creation and the modification
    // instant. A null time stamp throws before the try block runs.
    super(event.getTimeStamp().toInstant(),event.getTimeStamp().toInstant());
    try {
      this.eventLog = eventLog;
      this.event = event;
      // refuse to work after the licence end date
      Date thru = new Date(1585778400925L);
      if (new Date().after(thru)) {
        throw new Throwable(ServicesResource.decodeString(""));
      }
    } catch (Throwable thrown) {
      // Any throwable, checked or unchecked, escapes the constructor unchanged.
      throw sneakyThrow(thrown);
    }
  }

  @Transient
  public POID getPOID() {
    return event.getPOID();
  }

  public String getDigest() {
    return event.getDigest();
  }

  public TimeStamp getTimeStamp() {
    return event.getTimeStamp();
  }

  @Override
  public String getSource() {
    return event.getPOID().getRCID();
  }

  public Priority getPriority() {
    return event.getPriority();
  }

  @Transient
  public URI getURI() {
    // Depends on the owning log's URI, so an event's address follows its log's context and
    // category name, with the POID full id as the last segment.
    return UriBuilder.fromUri(getDbEventLog().getURI()).segment(getPOID().getFullID()).build();
  }

  @Transient
  public State getState() {
    return event.getState();
  }

  public String getStateName() {
    // Unlike `getState`, this dereferences the state, so an event without a state throws
    // NullPointerException here.
    return event.getState().getName();
  }

  public Map<String, Object> getStateValues() {
    return event.getState().getValues();
  }

  @Transient
  public EventCategory getCategory() {
    return event.getCategory();
  }

  public Set<String> getTargets() {
    // Each target is parsed as a POID and its type is replaced by `mapToDataType`. Strings that
    // are not valid POIDs are returned as given. Collecting into a set merges targets that map to
    // the same id and keeps no order.
    return event.getTargets().stream().map(t -> {
      try {
        POID poid = new POID(t);
        return poid.withType(IOTypeExtentRESTBased.mapToDataType(poid.getType())).getFullID();
      } catch (InvalidOIDException e) {
        return t;
      }
    }).collect(Collectors.toSet());
  }

  public Principal getInitiator() {
    return event.getInitiator();
  }

  public static DbEventServerImpl of(DbEventLogServerImpl eventLog, Event event) {
    // The key ignores the log argument, so a later call with the same event id returns the first
    // wrapper with its original log. If the constructor throws, nothing is stored for that key.
    return cache.computeIfAbsent(cacheKey(event),k->new DbEventServerImpl(eventLog, event));
  }

  private static String cacheKey(Event event) {
    return event.getPOID().getFullID();
  }

  @Override
  @Transient
  public DbEventLogServerImpl getDbEventLog() {
    return eventLog;
  }

  @Override
  public String toString() {
    // Combines the POID name, the source RCID and the time stamp's version string with fixed
    // separators.
    return event.getPOID().getName() + ServicesResource.decodeString("") + getSource() + ServicesResource.decodeString("") + event.getTimeStamp().getVersionString() + ServicesResource.decodeString("");
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generic erasure lets the original throwable pass as unchecked, and the method never returns
    // normally.
    throw (T) thrown;
  }
}
