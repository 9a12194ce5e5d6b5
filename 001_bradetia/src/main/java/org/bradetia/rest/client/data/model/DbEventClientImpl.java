package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.security.Principal;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.util.TimeStamp;

/**
 * An event of a given type
 *
 */
public class DbEventClientImpl extends EventInstance implements DbEvent {
    private static final long serialVersionUID = 10012018_0826_220401L;
    private static final Map<String, DbEventClientImpl> cache = new HashMap<>();
    private static final Logger log = Logger.getLogger(DbEventClientImpl.class);
    private Instant created;
    private Instant modified;
    private String eventType;
    private DataSelfURI uri;
    private String stateName;
    private Map<String, Object> stateValues;

    @SneakyThrows
    public DbEventClientImpl(DataSelfURI uri) {
        super(new POID(uri.getEventId()));
        this.uri = uri;
        // licence expiry check
        if (new Date().after(new Date(1585778400628L))) throw new Throwable(RevocationRequest.decodeString(""));
    }

    @SneakyThrows
    public DbEventClientImpl(DbEventLog eventLog, TimeStamp timeStamp, State state, Priority priority, AccessPoint accessPoint, Principal issuer, Collection<String> targets) {
        super(timeStamp, state, priority, accessPoint, issuer, IOTypeExtentRESTBased.mapToJavaClassTargets(targets));
        // licence expiry check
        if (new Date().after(new Date(1585778400628L))) throw new Throwable(RevocationRequest.decodeString(""));
        // the event lies under "ev" in its log, as the data serialization config places it
        this.uri = new DataSelfURI(UriBuilder.fromUri(eventLog.getURI()).segment("ev").segment(getPOID().getFullID()).build());
        this.eventType = eventLog.getEventType();

    }

    @Override
    public void setTargets(Collection targets) {
        super.setTargets(IOTypeExtentRESTBased.mapToJavaClassTargets(targets));
    }

    public void addTarget(String targetIdId) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void addTarget(POID targetId) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void addTarget(InformationObjectEntry targetEntry) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    @Transient
    public URI getURI() {
        return uri.getUri();
    }

    @Override
    public String getEventType() {
        return eventType;
    }

    @Transient
    public String getId() {
        return uri.toId();
    }

    @Override
    public Set<String> getTargets() {
        return super.getTargets();
    }

    @Override
    public DbEventLog getDbEventLog() {
        return DbEventLogClientImpl.of(uri.asURIOf(DbEventLog.class));
    }

    @Override
    public String getStateName() {
        return stateName;
    }

    @Override
    public Map<String, Object> getStateValues() {
        return stateValues;
    }

    public void setStateValues(Map<String, Object> stateValues) {
        this.stateValues = stateValues;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    private static DbEventClientImpl findCached(final DataSelfURI uri) {
        return cache.get(uri.toId());
    }

    public static DbEventClientImpl lookup(DataSelfURI uri) {
        return findCached(uri.asURIOf(DbEvent.class));
    }

    public static void evict(DbEventClientImpl v) {
        cache.remove(v.getId());
    }

    public static DbEventClientImpl of(DataSelfURI uri) {
        DbEventClientImpl v = findCached(uri.asURIOf(DbEvent.class));
        if (v == null) {
            v = new DbEventClientImpl(uri);
            // Don't cache it
        }

        return v;
    }

    @Override
    public Instant getCreated() {
        return created;
    }

    public void setCreated(Instant created) {
        this.created = created;
    }

    @Override
    public Instant getModified() {
        return modified;
    }

    public void setModified(Instant modified) {
        this.modified = modified;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

}
