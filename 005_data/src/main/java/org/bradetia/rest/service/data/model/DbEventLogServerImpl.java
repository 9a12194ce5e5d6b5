/*
 * Wraps a directory event log as a REST data-model entry tied to its instance, context and event
 * category. Wrappers are kept in a static map keyed by server URI, API class simple name, context
 * common name and category name. The constructor stores each new wrapper in that map. `of` returns
 * the stored wrapper or builds one, while `lookup` only reads the map. Getters answer from the
 * category and context, and the URI is built under the context's URI.
 */
package org.bradetia.rest.service.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.rest.service.data.resource.ServicesResource;

public class DbEventLogServerImpl extends  DbEntryServerImpl implements DbEventLog {
  /**
   * Shared by every wrapper in the JVM. Only the constructor writes to it; `of` and `lookup` read
   * it.
   */
  private static final Map<String,DbEventLogServerImpl> cache = new HashMap<>();
  private static final Logger log = Logger.getLogger(DbEventLogServerImpl.class);
  private final DbInstanceServerImpl instance;
  private final EventCategory category;
  private final DbContextServerImpl context;
  private static final long buildId = 100120181021185801L;

  public DbEventLogServerImpl(EventLog eventLog) {
    // Creation and modification times come from the directory entry, so both timestamps must be
    // non-null or `toInstant` throws before the try block runs.
    super(eventLog.getCreateTimestamp().toInstant(),eventLog.getModifyTimestamp().toInstant());
    try {
      this.instance = DbInstanceServerImpl.lookup(eventLog.getInfoDir());
      this.context = DbContextServerImpl.of(eventLog.getContext());
      this.category = eventLog.getEventCategory();
      // Storing here means any construction, including one made without `of`, replaces the stored
      // wrapper that has the same key.
      cache.put(cacheKey(eventLog),this);
      // refuse to work after the licence end date
      Date thru = new Date(1585778400925L);
      if (new Date().after(thru)) {
        throw new Throwable(ServicesResource.decodeString(""));
      }
    } catch (Throwable thrown) {
      // Any throwable, checked or not, leaves the constructor as it is. The declared return type
      // of `sneakyThrow` only lets the `throw` statement compile.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Delegates to the two-argument form so the key stored at construction matches the key `lookup`
   * builds from a context and a category.
   */
  private static String cacheKey(EventLog eventLog) {
    return cacheKey(eventLog.getContext(), eventLog.getEventCategory());
  }
  public static DbEventLogServerImpl of(EventLog eventLog) {
    DbEventLogServerImpl cached = cache.get(cacheKey(eventLog)); // the constructor registers itself in the cache
    // If two distinct event log entries share a context and a category name, the first wrapper
    // built is the one returned for both.
    return cached != null ? cached : new DbEventLogServerImpl(eventLog);
  }
  private static String cacheKey(Context context, EventCategory category) {
    // Joins four parts with separators between them. The context, its info directory and the
    // category must all be non-null or this throws NullPointerException.
    return context.getInfoDir().getServerURI().toString() + ServicesResource.decodeString("") + context.getAPIClass().getSimpleName() + ServicesResource.decodeString("") + context.getCommonName()+ ServicesResource.decodeString("")+category.getName();
  }

  @Transient
  public String getId() {
    return getEventType();
  }

  public String getEventType() {
    // Yields null when there is no category. `getDescription` and `getStateDefinitions`
    // dereference the category directly and would throw instead.
    return Optional.ofNullable(category).map(EventCategory::getName).orElse(null );
  }

  public String getDescription() {
    return category.getDescription();
  }

  public Map<String, StateDefinition> getStateDefinitions() {
    return category.getStateDefinitions();
  }

  @Transient
  public URI getURI() {
    // The event type is the last path segment under the context's URI plus one fixed segment, so
    // two categories with the same name in one context share a URI.
    return UriBuilder.fromUri(getContext().getURI()).segment(ServicesResource.decodeString("")).segment(getId()).build();
  }

  @Override
  @Transient
  public DbContext getContext() {
    return context;
  }

  public static DbEventLogServerImpl lookup(Context context, EventCategory category) {
    // Never constructs anything: returns null when no wrapper has been built for this context and
    // category pair.
    return cache.get(cacheKey(context, category));
  }

  @Override
  public String toString() {
    // Unlike the other members, this checks for a null context before reading its type and name.
    return ServicesResource.decodeString("") + (context==null ? ServicesResource.decodeString(""):context.getContextType()+ServicesResource.decodeString("")+context.getContextName()) + ServicesResource.decodeString("") + getEventType();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable is thrown unchanged and the
    // method never returns normally.
    throw (T) thrown;
  }
}
