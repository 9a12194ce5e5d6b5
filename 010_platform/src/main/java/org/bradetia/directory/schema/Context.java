/*
 * Defines a directory context that holds type extents, named event categories with event logs
 * looked up by category, a product context and the set of products effective for an effectivity.
 * Events can be added directly or built through createEvent from a state or from a category and
 * state name. getSystemEventCategory builds a category from an enum the first time it is asked for
 * and reuses the stored one after that.
 */
package org.bradetia.directory.schema;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bradetia.binding.Effectivity;
import org.bradetia.binding.POID;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateDefinition;

/** A context (Organization or Project) holding type extents, event logs and adapters. */
public interface Context extends DirectoryEntry
{
    String getDescription() throws DirectoryException;

    void setDescription(String description) throws DirectoryException;

    IOTypeExtent getIOTypeExtent(String typeName) throws DirectoryException;

    Set<IOTypeExtent> getIOTypeExtents() throws DirectoryException;

    EventCategory getEventCategory(String name) throws DirectoryException;

    /** The event categories of this context, by name. */
    Map<String, EventCategory> getEventCategories() throws DirectoryException;

    void addEventCategory(EventCategory ec) throws DirectoryException;

    EventLog getEventLog(EventCategory ec) throws DirectoryException;

    List<EventLog> getEventLogs() throws DirectoryException;

    void addEvent(Event event);

    Event createEvent(State state, Priority prio, AccessPoint ap, Collection targets);

    Event createEvent(EventCategory category, String stateName, Priority prio, AccessPoint ap, Collection targets);

    void setProductContext(Product product);

    Product getProductContext();

    Set<POID> getEffectiveProducts(Effectivity effectivity);

    /**
     * Gets the system event category named after an enum of states, creating it
     * (one state definition per constant) if the context does not have it yet.
     */
    default <E extends Enum<E>> EventCategory getSystemEventCategory(Class<E> states)
    {
        // The lookup key is the enum's simple name, so two enums of the same simple name in
        // different packages map to one category.
        EventCategory ec = getEventCategory(states.getSimpleName());
        if (ec == null)
        {
            // A LinkedHashMap keeps the state definitions in the enum's declaration order.
            Map<String, StateDefinition> defs = new LinkedHashMap<>();
            // The anonymous category hands out the defs map itself, so the definitions added below
            // are visible through it; each definition needs this category object, which is why it
            // exists before the map is filled.
            EventCategory created = new EventCategory()
            {
                public String getName()
                {
                    return states.getSimpleName();
                }

                public String getDescription()
                {
                    return "system states " + states.getName();
                }

                public Map<String, StateDefinition> getStateDefinitions()
                {
                    return defs;
                }
            };
            // Each constant yields one definition keyed by its name, with the name passed for both
            // string arguments; an enum with RUNNING and DONE gives the keys RUNNING and DONE.
            Arrays.stream(states.getEnumConstants())
                    .forEach(s -> defs.put(s.name(), new StateDefinition(created, s.name(), s.name())));
            addEventCategory(created);
            // Reads the category back after adding, so the caller gets what the context stored
            // under that name rather than the local object.
            ec = getEventCategory(states.getSimpleName());
        }
        return ec;
    }
}
