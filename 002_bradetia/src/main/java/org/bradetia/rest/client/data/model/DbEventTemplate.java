/*
 * Holds one event as plain values in final fields, filled either from a server-side EventInstance
 * tied to a DbEventLog or from raw client fields. The instance constructor checks that the
 * instance belongs to the given log, then copies its fields. The field constructor has no log, so
 * it copies the state values, normalizes the targets and builds its own POID. getURI can only
 * build a link when a log is attached. toEventInstance goes the other way, asking an EventLog's
 * category to rebuild the State from the stored name and values.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.bradetia.binding.POID;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

/**
 * Default DbEvent implementation for client side use, holding
 * the event type, priority, state and metadata as plain values.
 */
public class DbEventTemplate implements DbEvent {
  private static final org.apache.log4j.Logger log = 
     org.apache.log4j.Logger.getLogger(DbEventTemplate.class);

  private static final long serialVersionUID = 100120180826201501L;
  
  private final String eventType;
  private final DbEventLog dbEventLog;
  private final Priority priority;
  /**
   * The state is kept only as a name plus a value map, not as a State object, which is why
   * getState is unsupported.
   */
  private final String stateName;
  private final Map<String,Object> stateValues;
  private final TimeStamp timeStamp;
  /**
   * Either an access point's RCID or the string form of any other source, or null when no source
   * was given.
   */
  private final Object source;
  private final Principal initiator;
  private final Set<String> targets;
  private final POID poid;
  private final String digest;

  /**
   * Converts an EventInstance object to a DbEvent.
   * 
   * No consistency testing is performed against any stored
   * data that may already exist in the server side, i.e. 
   * the ownership/authorization of the dbEventLog to the
   * current principal is not checked.
   */
  public DbEventTemplate(DbEventLog dbEventLog, EventInstance evi) {
    this.dbEventLog = Objects.requireNonNull(dbEventLog,"valid dbEventLog required");
    // An instance whose category name differs from the log name is rejected, so a template never
    // pairs a log with another log's event.
    if (!evi.getCategory().getName().equals(dbEventLog.getName())) {
      throw new IllegalArgumentException("event instance refers to a different event log "
            + evi.getCategory().getName());
    }
    // The event type comes from the log, not from the event instance.
    this.eventType = dbEventLog.getEventType();
    this.priority = evi.getPriority();
    this.initiator = evi.getInitiator();
    this.stateName = evi.getState().getName();
    this.stateValues = evi.getState().getValues();

    // Model the event source with a simple format
    // (the RCID of an access point, otherwise its string form)
    this.source = (evi.getSource() instanceof AccessPoint)
       ? ((AccessPoint) evi.getSource()).getRCID()
       : Optional.ofNullable(evi.getSource())
        .map(Object::toString).orElse(null); 
    
    this.timeStamp = evi.getTimeStamp();
    this.targets = evi.getTargets();
    this.poid = evi.getPOID();
    this.digest = evi.getDigest();
  }

  public DbEventTemplate(String eventType, TimeStamp timeStamp, String stateName, 
          Map<String, Object> stateValues, Priority priority, Object source, 
          Principal initiator, Collection targets, String digest) {
    this.eventType = eventType;
    this.dbEventLog = null;
    this.priority = priority;
    // A null stateValues becomes an unmodifiable empty map, while a non-null one is copied into a
    // new HashMap, so later changes to the caller's map do not reach this template.
    this.stateName = Objects.requireNonNull(stateName,"stateName must be specified");
    this.stateValues = Optional.ofNullable(stateValues)
            .<Map<String, Object>>map(v -> new HashMap<>(v))
            .orElse(Collections.<String,Object>emptyMap());
    this.timeStamp = timeStamp;
    // Model the event source with a simple format
    // (the RCID of an access point, otherwise its string form)
    this.source = (source instanceof AccessPoint) 
       ? ((AccessPoint) source).getRCID()
       : Optional.ofNullable(source)
        .map(Object::toString).orElse(null);

    this.initiator = initiator;
    // Null targets give an empty set; otherwise EventInstance.normalizeTargets decides the
    // resulting set.
    this.targets = Optional.ofNullable(targets)
            .map(t -> EventInstance.normalizeTargets(t)).orElse(Collections.<String>emptySet());
    // priority and timeStamp must be non-null here, since both are dereferenced. With eventType
    // "alarm" and a priority whose toString is "HIGH", the second part is "alarm-HIGH". A null
    // source passes null as the first part.
    this.poid = new POID(Objects.toString(this.source, null), eventType+"-"+priority.toString(), 
            stateName, timeStamp.getVersionString());
    this.digest = digest;
  }
  
  @Override
  public @Transient
  URI getURI() {
    // Templates built from raw fields have no log and so return null. Otherwise the URI is the log
    // URI followed by the segments "ev" and the POID's full id.
    return getCategory() == null ? null : UriBuilder.fromUri(getCategory().getURI())
            .segment("ev")
            .segment(getPOID().getFullID())
            .build();
  }
  
  @Override
  public @Transient DbEventLog getCategory() {
    return getDbEventLog();
  }
  
  @Override
  public @Transient DbEventLog getDbEventLog() {
    return dbEventLog;
  }

  @Override
  public String getEventType() {
    return eventType;
  }

  @Override
  public Priority getPriority() {
    return priority;
  }

  @Override
  public @Transient State getState() {
    // Only the state name and values are stored, so callers must use getStateName and
    // getStateValues instead.
    throw new UnsupportedOperationException("not supported");
  }

  @Override
  public String getStateName() {
    return stateName;
  }

  @Override
  public Map<String, Object> getStateValues() {
    return stateValues;
  }

  @Override
  public TimeStamp getTimeStamp() {
    return timeStamp;
  }

  public Object getSource() {
    return source;
  }

  @Override
  public Principal getInitiator() {
    return initiator;
  }

  @Override
  public Set<String> getTargets() {
    return targets;
  }
  
  @Override
  public @Transient POID getPOID() {
    return poid;
  }
  
  @Override
  public String getDigest() {
    return digest;
  }

  /**
   * Creates an EventInstance of the given event log from this template.
   */
  public EventInstance toEventInstance(EventLog eventLog) {
    // Note: poid and digest are not carried over
    State state = eventLog.getEventCategory().createState(stateName,stateValues);
    // The source is passed in its string form and the initiator only by its name, each null when
    // absent.
    EventInstance evi = new EventInstance(timeStamp, state, priority, 
            Optional.ofNullable(source).map(Object::toString).orElse(null), 
            Optional.ofNullable(initiator).map(Principal::getName).orElse(null), targets);
    return evi;
  }
  
  /**
   * StateDefinition template that is embedded in DbEventTemplate
   */
  public static class StateDefinitionTemplate extends StateDefinition {
    private static final long serialVersionUID = 100120190128183401L;
    
    public StateDefinitionTemplate(String name, String description) {
      super(null,name,description);
    }
    
    @Override
    public String toString() {
      return "[StateDefinitionTemplate "
        + StringHelper.quote(getName()) + ", " 
        + StringHelper.quote(getDescription()) +"]";
    }

    @Override
    public State createState(Map<String, ?> values) {
      // A template has no category to validate values against, so it cannot produce a State.
      throw new UnsupportedOperationException("actual state values cannot be created from a StateDefinitionTemplate");
    }    

    public EventCategory getCategory() {
      // The template is built without a category, so there is none to return.
      throw new UnsupportedOperationException("EventCategory is not defined for a StateDefinitionTemplate");
    }    
  }
}
