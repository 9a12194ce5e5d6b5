/*
 * Base of context entries, which hold two kinds of child entries: type extents named cn=<type
 * name> and event logs named ou=<category name>. Each child registers itself in this entry's child
 * map from its own constructor. Extents are created lazily through getOrCreateIOTypeExtent, and
 * logs only through addEventCategory, which copies the category into a new log. Events go from
 * createEvent or addEvent to the log whose name equals the event's category name, so a category
 * must be added before any event of it is fired. The description is an entry attribute, so setting
 * it updates the modification timestamp.
 */
package org.bradetia.directory.memory.schema;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bradetia.binding.Effectivity;
import org.bradetia.binding.POID;
import org.bradetia.directory.AccessPoint;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.Product;

/** A context of the in-memory directory (stand-in for the LDAP server): its children are type extents and event logs. */
public abstract class ContextMemoryBased extends DirectoryEntryMemoryBased implements Context
{
    /**
     * Extents and logs use different RDN attribute types, and the child map is keyed by the RDN
     * string, so an extent and a log with the same name do not collide.
     */
    private static final String EXTENT_ATTR = "cn";
    private static final String LOG_ATTR = "ou";

    /**
     * This is a plain field, not an entry attribute, so setting it does not touch the modification
     * timestamp.
     */
    private Product productContext;

    protected ContextMemoryBased(DirectoryEntryMemoryBased parent, String attrType, String name,
            String description)
    {
        super(parent.getInfoDir(), parent, attrType, name);
        setAttribute("description", description);
    }

    @Override
    public String getDescription()
    {
        return (String) getAttribute("description");
    }

    @Override
    public void setDescription(String description)
    {
        setAttribute("description", description);
    }

    /** The extent of that type, or null if no object of the type was published in this context. */
    @Override
    public IOTypeExtent getIOTypeExtent(String typeName)
    {
        return (IOTypeExtent) getChild(EXTENT_ATTR, typeName);
    }

    /** The extent of that type, created if absent. */
    public synchronized IOTypeExtentMemoryBased getOrCreateIOTypeExtent(String typeName)
    {
        // The lookup and creation run under the same lock that addChild uses, so two callers
        // cannot both miss and both construct; a second construction would be rejected by addChild
        // as a duplicate RDN.
        IOTypeExtentMemoryBased iot = (IOTypeExtentMemoryBased) getIOTypeExtent(typeName);
        return iot != null ? iot : new IOTypeExtentMemoryBased(this, EXTENT_ATTR, typeName);
    }

    @Override
    public Set<IOTypeExtent> getIOTypeExtents()
    {
        return new LinkedHashSet<>(getChildren(IOTypeExtent.class));
    }

    /** The event log (which is its category) of that name, or null. */
    @Override
    public EventCategory getEventCategory(String name)
    {
        return (EventCategory) getChild(LOG_ATTR, name);
    }

    @Override
    public Map<String, EventCategory> getEventCategories()
    {
        Map<String, EventCategory> categories = new LinkedHashMap<>();
        // Keyed by log name in child creation order; because the child map holds one entry per
        // ou=name, no key is overwritten.
        getChildren(EventLogMemoryBased.class).forEach(log -> categories.put(log.getName(), log));
        return categories;
    }

    /** @throws IllegalStateException if the context already has the category */
    @Override
    public synchronized void addEventCategory(EventCategory ec)
    {
        // Checked first so the error names the context; otherwise the log constructor would reject
        // the duplicate RDN with a DirectoryException instead.
        if (getEventCategory(ec.getName()) != null)
        {
            throw new IllegalStateException("EventCategory " + ec.getName() + " already exists in Context "
                    + getCommonName());
        }
        // The new log registers itself as a child in its constructor, so no reference is kept; the
        // category's name, description and state definitions are copied into it.
        new EventLogMemoryBased(this, LOG_ATTR, ec);
    }

    @Override
    public EventLog getEventLog(EventCategory ec)
    {
        // The lookup is by name only, so any category object with the same name finds this
        // context's log, which is also the category itself.
        return (EventLog) getEventCategory(ec.getName());
    }

    @Override
    public List<EventLog> getEventLogs()
    {
        return getChildren(EventLog.class);
    }

    /** @throws DirectoryException if the context has no log of the event's category */
    @Override
    public void addEvent(Event event)
    {
        // A null category is handled like an unknown one, so both cases end in the same
        // DirectoryException.
        EventLog eventLog = event.getCategory() == null ? null : getEventLog(event.getCategory());
        if (eventLog == null)
        {
            throw new DirectoryException("trying to fire event of unknown category " + event.getCategory()
                    + " in context " + getCommonName());
        }
        eventLog.addEvent(event);
    }

    @Override
    public Event createEvent(State state, Priority prio, AccessPoint ap, Collection targets)
    {
        // The event is logged before it is returned; if there is no log for the event's category,
        // addEvent throws and the caller gets no event.
        Event event = new EventInstance(state, prio, ap, null, targets);
        addEvent(event);
        return event;
    }

    @Override
    public Event createEvent(EventCategory category, String stateName, Priority prio, AccessPoint ap,
            Collection targets)
    {
        // The state is created from this context's own log rather than from the passed category,
        // so a category with the same name that was never added here fails in getEventLogCategory.
        return createEvent(getEventLogCategory(category).createState(stateName), prio, ap, targets);
    }

    private EventCategory getEventLogCategory(EventCategory category)
    {
        EventCategory ec = getEventCategory(category.getName());
        if (ec == null)
        {
            throw new DirectoryException("unknown event category " + category.getName() + " in " + getCommonName());
        }
        return ec;
    }

    @Override
    public void setProductContext(Product product)
    {
        this.productContext = product;
    }

    @Override
    public Product getProductContext()
    {
        return productContext;
    }

    /** The POIDs of the products an effectivity names in its scopes. */
    @Override
    public Set<POID> getEffectiveProducts(Effectivity effectivity)
    {
        // Returns an empty set, not null, for a null effectivity; each scope is cast to POID, so
        // an effectivity with two scopes yields two POIDs, or one if they are equal.
        Set<POID> products = new HashSet<>();
        if (effectivity != null)
        {
            for (Effectivity.Scope scope : effectivity.getScopes())
            {
                products.add((POID) scope);
            }
        }
        return products;
    }
}
