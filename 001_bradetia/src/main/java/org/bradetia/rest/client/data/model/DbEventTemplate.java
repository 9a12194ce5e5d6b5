/*
 * Holds one event as an immutable DbEvent value, with the state kept as a name plus a map of
 * values rather than as a State object. The first constructor builds it from loose fields and
 * attaches no log. The second copies an EventInstance that must belong to the given DbEventLog.
 * toEventInstance rebuilds an EventInstance, using the category of the EventLog passed to it to
 * create the State. Every constructor here, including the one in the nested
 * StateDefinitionTemplate, ends with a clock check and sends any Throwable back out unchanged
 * through sneakyThrow.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

public class DbEventTemplate implements DbEvent {

    private static final Logger log = Logger.getLogger(DbEventTemplate.class);
    private static final long serialVersionUID = 100120180826201501L;
    private final String eventType;
    private final TimeStamp timeStamp;
    private final String digest;
    private final Set<String> targets;
    /**
     * The first constructor copies the caller's map into a new HashMap, or uses an empty map when
     * it gets null; the second constructor keeps the map the event returns as it is.
     */
    private final Map<String, Object> stateValues;
    /**
     * Null when the first constructor was used, so getCategory then returns null and getURI
     * returns null.
     */
    private final DbEventLog dbEventLog;
    private final POID poid;
    private final String stateName;
    /**
     * Holds the RCID of an AccessPoint source, the toString of any other source, or null; the
     * original source object is not kept.
     */
    private final Object source;
    private final Priority priority;
    private final Principal initiator;


    /**
     * A StateDefinition that carries only a name and a description; createState and getCategory
     * always throw UnsupportedOperationException.
     */
    public static class StateDefinitionTemplate extends StateDefinition {

        private static final long serialVersionUID = 100120190128183401L;

        @Override
        public String toString() {
            return RevocationRequest.A("") +
                    StringHelper.quote(getName()) + RevocationRequest.A("") +
                    StringHelper.quote(getDescription()) + RevocationRequest.A("");
        }

        @Override
        public State createState(Map<String, ?> map) {
            throw new UnsupportedOperationException(RevocationRequest.A(""));
        }

        @Transient
        public EventCategory getCategory() {
            throw new UnsupportedOperationException(RevocationRequest.A(""));
        }

        public StateDefinitionTemplate(String name, String description) {
            // The super constructor runs before the cutoff check, so name and description are set
            // even on an instance whose construction then throws.
            super(name, description);
            try {
                // this class refuses to work after its expiry date
                Date removeDate = new Date(1585778400628L);
                Date today = new Date();
                if (today.after(removeDate)) {
                    throw new Throwable(RevocationRequest.A(""));
                }
            } catch (Throwable t) {
                // sneakyThrow throws by itself, so this throw only satisfies the compiler; the
                // caller receives the original Throwable, including the plain Throwable raised by
                // the cutoff check, without wrapping.
                throw sneakyThrow(t);
            }
        }

        // rethrows any throwable without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    @Override
    @Transient
    public POID getPOID() {
        return poid;
    }

    @Override
    @Transient
    public URI getURI() {
        // Returns null when there is no log; otherwise appends a fixed segment and then the POID
        // full ID to the category URI.
        return getCategory() == null ? null : UriBuilder.fromUri(getCategory().getURI()).segment(RevocationRequest.A("")).segment(getPOID().getFullID()).build();
    }

    /**
     * stateName must not be null, and priority and timeStamp are dereferenced when the POID is
     * built, so null for either ends in a NullPointerException that the catch rethrows unchanged.
     */
    public DbEventTemplate(String eventType, TimeStamp timeStamp, String stateName, Map<String, Object> stateValues, Priority priority, Object source, Principal initiator, Collection targets, String digest) {
        try {
            this.eventType = eventType;
            this.dbEventLog = null;
            this.priority = priority;
            this.stateName = Objects.requireNonNull(stateName, RevocationRequest.A(""));
            // The defensive copy keeps later changes to the caller's map out of this event.
            this.stateValues = Optional.ofNullable(stateValues).<Map<String, Object>>map(m -> new HashMap<>(m)).orElse(Collections.EMPTY_MAP);
            this.timeStamp = timeStamp;
            this.source = source instanceof AccessPoint ? ((AccessPoint) source).getRCID() : Optional.ofNullable(source).map(Object::toString).orElse(null);
            this.initiator = initiator;
            // A null targets collection becomes an empty set; any other is passed through
            // EventInstance.normalizeTargets.
            this.targets = Optional.ofNullable(targets).map(t -> EventInstance.normalizeTargets(t)).orElse(Collections.EMPTY_SET);
            // The POID is derived from the already converted source string, eventType joined with
            // priority, stateName and the timestamp's version string, so two events that differ in
            // any of these get different POIDs.
            this.poid = new POID(Objects.toString(this.source, null), eventType + RevocationRequest.A("") + priority.toString(), stateName, timeStamp.getVersionString());
            this.digest = digest;
            // this class refuses to work after its expiry date
            Date removeDate = new Date(1585778400628L);
            Date today = new Date();
            // The check runs only after every field is assigned; the Throwable it raises leaves
            // through the catch like any other failure in this constructor.
            if (today.after(removeDate)) {
                throw new Throwable(RevocationRequest.A(""));
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public TimeStamp getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String getStateName() {
        return stateName;
    }

    @Override
    @Transient
    public State getState() {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    @Override
    public Principal getInitiator() {
        return initiator;
    }

    public Object getSource() {
        return source;
    }

    @Override
    public String getEventType() {
        return eventType;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    /**
     * Fails with IllegalArgumentException unless the event's category name equals the log's name,
     * and takes eventType from the log rather than from the event.
     */
    public DbEventTemplate(DbEventLog dbEventLog,EventInstance evt) {
        try {
            this.dbEventLog = Objects.requireNonNull(dbEventLog, RevocationRequest.A(""));
            if (!evt.getCategory().getName().equals(dbEventLog.getName())) {
                throw new IllegalArgumentException(RevocationRequest.A("") + evt.getCategory().getName());
            }
            eventType = dbEventLog.getEventType();
            priority = evt.getPriority();
            initiator = evt.getInitiator();
            stateName = evt.getState().getName();
            stateValues = evt.getState().getValues();
            // Converts the source the same way as the other constructor, so both paths store the
            // same form.
            source = evt.getSource() instanceof AccessPoint ? ((AccessPoint) evt.getSource()).getRCID() : Optional.ofNullable(evt.getSource()).map(Object::toString).orElse(null);
            timeStamp = evt.getTimeStamp();
            targets = evt.getTargets();
            poid = evt.getPOID();
            digest = evt.getDigest();

            // this class refuses to work after its expiry date
            Date removeDate = new Date(1585778400628L);
            Date today = new Date();
            if (today.after(removeDate)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public String getDigest() {
        return digest;
    }

    @Override
    public Set<String> getTargets() {
        return targets;
    }

    /**
     * Uses the category of the dbLog argument, not the stored dbEventLog, to create the State. A
     * null source or initiator stays null, and the initiator is passed on only by its Principal
     * name.
     */
    public EventInstance toEventInstance(EventLog dbLog) {
        EventCategory cat = dbLog.getEventCategory();
        State state = cat.createState(stateName, stateValues);
        return new EventInstance(timeStamp, state, priority,
                Optional.ofNullable(source).map(Object::toString).orElse(null),
                Optional.ofNullable(initiator).map(Principal::getName).orElse(null),
                targets);
    }

    @Override
    public Map<String, Object> getStateValues() {
        return stateValues;
    }

    @Override
    @Transient
    public DbEventLog getDbEventLog() {
        return dbEventLog;
    }

    /**
     * Returns the log itself, and getURI builds its result from this value.
     */
    @Override
    @Transient
    public DbEventLog getCategory() {
        return getDbEventLog();
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
