package org.bradetia.directory.event;

import java.util.Collections;
import java.util.Map;

/** A category (type) of directory events with the states its events may take. */
public interface EventCategory
{
    String getName();

    String getDescription();

    Map<String, StateDefinition> getStateDefinitions();

    State createState(String name, Map<String, ?> values);

    default State createState(String name)
    {
        return createState(name, Collections.emptyMap());
    }
}
