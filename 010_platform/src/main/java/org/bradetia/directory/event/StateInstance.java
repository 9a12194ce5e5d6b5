/*
 * Pairs a state definition with a private copy of its values, and takes its name from that
 * definition.
 */
package org.bradetia.directory.event;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A State created from a StateDefinition, holding its values. */
public class StateInstance implements State, Serializable
{
    private static final long serialVersionUID = 1L;

    private final StateDefinition definition;
    private final Map<String, Object> values;

    public StateInstance(StateDefinition definition, Map<String, ?> values)
    {
        this.definition = definition;
        // A null map becomes empty, and the copy keeps the given map's iteration order, so later
        // changes to the caller's map do not show here.
        this.values = values == null ? new LinkedHashMap<>() : new LinkedHashMap<>(values);
    }

    public StateDefinition getDefinition()
    {
        return definition;
    }

    @Override
    public String getName()
    {
        return definition.getName();
    }

    @Override
    public Map<String, Object> getValues()
    {
        // A read-only view, and any attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString()
    {
        // For example "OPEN" with no values, or "OPEN {by=x}" with one value.
        return getName() + (values.isEmpty() ? "" : " " + values);
    }
}
