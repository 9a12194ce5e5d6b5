package org.bradetia.directory.event;

import java.util.Collections;
import java.util.Map;

/** A category (type) of directory events with the states its events may take. */
public interface EventCategory
{
    String getName();

    String getDescription();

    Map<String, StateDefinition> getStateDefinitions();

    /** @throws IllegalArgumentException if the category has no state of that name */
    default State createState(String name, Map<String, ?> values)
    {
        // State names are looked up exactly as given in the definition map.
        StateDefinition sd = getStateDefinitions().get(name);
        if (sd == null)
        {
            throw new IllegalArgumentException("no state definition " + name + " in event category " + getName());
        }
        return sd.createState(values);
    }

    default State createState(String name)
    {
        // With no values given, the state gets an empty value map.
        return createState(name, Collections.emptyMap());
    }
}
