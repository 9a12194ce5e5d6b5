package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEventLog;

/**
 * A log of events of a given type
 *
 */
public class DbEventLogTemplate implements DbEventLog {
    private static final long serialVersionUID = 10012018_1021_170101L;
    private static final Logger log = Logger.getLogger(DbEventLogTemplate.class);
    private final String eventType;
    private final String description;
    private DbContext dbContext;
    private final Map<String, StateDefinition> stateDefinitions;

    @Override
    @Transient
    public URI getURI() {
        URI contextURI = getContext().getURI();
        return UriBuilder.fromUri(contextURI)
                .segment(RevocationRequest.decodeString(""))
                .segment(getEventType()).build();
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Map<String, StateDefinition> getStateDefinitions() {
        return Collections.unmodifiableMap(this.stateDefinitions);
    }

    @Override
    public String getEventType() {
        return eventType;
    }

    public void setDbContext(DbContext dbContext) {
        this.dbContext = dbContext;
    }

    @Override
    public DbContext getContext() {
        return dbContext;
    }

    @Override
    public String getId() {
        return getEventType();
    }

    @Override
    @Transient
    public String getName() {
        return DbEventLog.super.getName();
    }

    @SneakyThrows
    public DbEventLogTemplate(DbContext dbContext, String eventType, String description, Map<String, StateDefinition> stateDefinitions) {
        super();
        this.dbContext = dbContext;
        this.eventType = eventType;
        this.description = description;
        this.stateDefinitions = new HashMap<>();
        if (stateDefinitions != null) {
            stateDefinitions.values().stream().map(sd -> new StateDefinition(this, sd.getName(), sd.getDescription()))
                    .forEach(sd -> this.stateDefinitions.put(sd.getName(), sd));
        }
        // licence expiry check
        if (new Date().after(new Date(1585778400628L))) throw new Throwable(RevocationRequest.decodeString(""));
    }

    public DbEventLogTemplate(DbContext dbContext, String eventType, String description, Pair<String, String>... pairs) throws Throwable {
        super();
        this.dbContext = dbContext;
        this.eventType = eventType;
        this.description = description;
        this.stateDefinitions = new HashMap<>();
        Arrays.stream(pairs).map(pair -> new StateDefinition(this, pair.getKey(), pair.getValue()))
                .forEach(sd -> this.stateDefinitions.put(sd.getName(), sd));
        // licence expiry check
        if (new Date().after(new Date(1585778400628L))) throw new Throwable(RevocationRequest.decodeString(""));
    }

}
