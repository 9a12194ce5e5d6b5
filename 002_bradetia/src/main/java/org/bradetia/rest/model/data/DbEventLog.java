/*
 * Describes a stored event log that also serves as an EventCategory: it names itself by its event
 * type and builds states from its named state definitions.
 */
package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.util.Map;

import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateDefinition;

public interface DbEventLog extends DbEntry, EventCategory {
    String getId();

    DbContext getContext();
    String getEventType();

    @Override
    @Transient
    default String getName() {
        return getEventType();
    }
    @Override
    String getDescription();

    @Override
    Map<String, StateDefinition> getStateDefinitions();

    default StateDefinition getStateDefinition(String name) {
        return getStateDefinitions().get(name);
    }

    @Override
    default State createState(String name, Map<String, ?> values) {
        StateDefinition sd = getStateDefinition(name);
        // An unknown name, or one mapped to null, ends in IllegalArgumentException instead of a
        // null state.
        if (sd == null)
            throw new IllegalArgumentException("no state definition " + name
                    + " defined in DbEventLog " + getName());
        return sd.createState(values);
    }
}
