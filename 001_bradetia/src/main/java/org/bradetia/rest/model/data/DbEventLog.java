/*
 * Describes a stored event category whose name is its event type and whose state definitions are
 * kept in a map keyed by name. createState finds the named definition through getStateDefinition
 * and delegates to it, throwing IllegalArgumentException when the name has no entry.
 */
package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.util.Map;

import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.rest.model.ca.RevocationRequest;

public interface DbEventLog extends EventCategory, DbEntry {

    public String getId();

    @Override
    public String getDescription();

    @Override
    public Map<String, StateDefinition> getStateDefinitions();

    public String getEventType();

    @Override
    public default State createState(String stateName, Map<String, ?> initialValues) {
        StateDefinition sd = getStateDefinition(stateName);
        if (sd == null) {
            throw new IllegalArgumentException(RevocationRequest.decodeString("") + stateName + RevocationRequest.decodeString("") + getName());
        }
        return sd.createState(initialValues);
    }

    @Transient
    @Override
    public default String getName() {
        return getEventType();
    }

    public default StateDefinition getStateDefinition(String name) {
        // Reads the map directly, so an unknown name gives null rather than an exception.
        return getStateDefinitions().get(name);
    }

    public DbContext getContext();
}
