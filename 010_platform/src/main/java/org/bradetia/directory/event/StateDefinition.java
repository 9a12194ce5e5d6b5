/*
 * Names one state of an event category and creates State values for it. The category link is
 * transient, so after deserialization getCategory returns null while the name and description
 * survive.
 */
package org.bradetia.directory.event;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/** Definition of a state within an event category. */
public class StateDefinition implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final transient EventCategory category;
    private final String name;
    private final String description;

    public StateDefinition(EventCategory category, String name, String description)
    {
        this.category = category;
        // A null name throws NullPointerException at construction.
        this.name = Objects.requireNonNull(name, "state name required");
        this.description = description;
    }

    public EventCategory getCategory()
    {
        return category;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public State createState(Map<String, ?> values)
    {
        // Each call gives a new instance holding its own copy of the values.
        return new StateInstance(this, values);
    }

    @Override
    public String toString()
    {
        return "[StateDefinition " + name + "]";
    }
}
