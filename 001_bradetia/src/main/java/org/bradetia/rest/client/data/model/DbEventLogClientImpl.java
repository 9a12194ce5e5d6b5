package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEventLog;

/**
 * A log of events of a given type
 *
 */
public class DbEventLogClientImpl implements DbEventLog {
    private static final long serialVersionUID = 10012018_1021_224701L;
    private static final Map<String, DbEventLogClientImpl> cache = new HashMap<>();
    private static final Logger log = Logger.getLogger(DbEventLogClientImpl.class);
    private final String eventType;
    private DbContext context;
    private Instant created;
    private Instant modified;
    private final DataSelfURI uri;
    private String description;
    private Map<String, StateDefinition> stateDefinitions;

    @SneakyThrows
    public DbEventLogClientImpl(DataSelfURI uri) {
        super();
        this.uri = uri;
        this.eventType = uri.getEventLogId();
        cache.put(uri.toId(), this);
        // licence expiry check
        if (new Date().after(new Date(1585778400628L))) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
    }

    @Override
    @Transient
    public URI getURI() {
        return uri.getUri();
    }

    @Override
    public String getEventType() {
        return uri.getEventLogId();
    }

    @Override
    public String getId() {
        return uri.toId();
    }

    @Override
    public DbContext getContext() {
        return DbContextClientImpl.lookup(uri);
    }

    public void setContext(DbContext context) {
        this.context = context;
    }

    private static DbEventLogClientImpl findCached(DataSelfURI uri) {
        return cache.get(uri.toId());
    }

    public static DbEventLogClientImpl lookup(DataSelfURI uri) {
        return findCached(uri.asURIOf(DbEventLog.class));
    }

    public static void evict(DbEventLogClientImpl v) {
        cache.remove(v.getId());
    }

    public static DbEventLogClientImpl of(DataSelfURI uri) {
        DataSelfURI logUri = uri.asURIOf(DbEventLog.class);
        DbEventLogClientImpl v = findCached(logUri);
        if (v == null) {
            v = new DbEventLogClientImpl(logUri);
        }

        return v;
    }

    public static DbEventLogClientImpl of(DataSelfURI uri, String description, Map<String, StateDefinition> stateDefinitions) {
        DbEventLogClientImpl v = of(uri);
        v.setDescription(description);
        v.setStateDefinitions(stateDefinitions);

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

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Map<String, StateDefinition> getStateDefinitions() {
        return Collections.unmodifiableMap(stateDefinitions);
    }

    public void setStateDefinitions(Map<String, StateDefinition> stateDefinitions) {
        this.stateDefinitions = new HashMap<>(stateDefinitions);
    }

}
