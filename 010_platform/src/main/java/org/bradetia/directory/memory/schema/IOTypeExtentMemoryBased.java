/*
 * Holds every published object of one ERM type within a context as a cn=<type name> entry. Its
 * children are slots named cn=<object name>, and each slot holds the object's versions. Slots are
 * created on demand by getOrCreateSlot. Searches fan out over the slots in creation order and
 * concatenate what each slot returns. The type name is the entry's common name and is also
 * resolved as a Java class name in getAPIClass.
 */
package org.bradetia.directory.memory.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.objects.FilterExpression;
import org.bradetia.util.ldap.LDAPFilterParser;
import org.bradetia.util.text.ParseException;

/**
 * The extent of one ERM type in a context of the in-memory directory (stand-in for the LDAP server); its children are the object slots.
 */
public class IOTypeExtentMemoryBased extends DirectoryEntryMemoryBased implements IOTypeExtent
{
    private static final String SLOT_ATTR = "cn";

    IOTypeExtentMemoryBased(ContextMemoryBased context, String attrType, String ermType)
    {
        super(context.getInfoDir(), context, attrType, ermType);
    }

    @Override
    public Context getContext()
    {
        return (Context) getParent();
    }

    @Override
    public String getErmType()
    {
        return getCommonName();
    }

    /** The ERM class of this extent. */
    @Override
    public Class<?> getAPIClass()
    {
        // The class is resolved on each call; a name that is not a loadable class becomes a
        // DirectoryException.
        try
        {
            return Class.forName(getErmType());
        }
        catch (ClassNotFoundException ex)
        {
            throw new DirectoryException("unknown ERM type " + getErmType(), ex);
        }
    }

    @Override
    public Collection<IOSlot> getSlots()
    {
        return getChildren(IOSlot.class);
    }

    /** The slots whose name matches the pattern ('*' as wildcard). */
    @Override
    public Set<IOSlot> getSlots(String namePattern)
    {
        // Each '*' becomes '.*' and matches() requires the whole name to fit, so 'A*' turns into
        // 'A.*' and matches 'A1' and 'AB' but not 'BA'.
        Pattern p = Pattern.compile(namePattern.replace("*", ".*"));
        // Collected into a Set, so slot creation order is not kept.
        return getSlots().stream().filter(s -> p.matcher(s.getCommonName()).matches()).collect(Collectors.toSet());
    }

    @Override
    public IOSlot getSlot(String name)
    {
        return (IOSlot) getChild(SLOT_ATTR, name);
    }

    /** The slot of that object name, created if absent. */
    public synchronized IOSlotMemoryBased getOrCreateSlot(String name)
    {
        IOSlotMemoryBased slot = (IOSlotMemoryBased) getSlot(name);
        // Synchronized with the lookup so that a concurrent caller cannot create a second slot of
        // the same name, which addChild would reject.
        return slot != null ? slot : new IOSlotMemoryBased(this, SLOT_ATTR, name);
    }

    @Override
    public List searchPOID(FilterExpression query, boolean includeExtents)
    {
        List<POID> result = new ArrayList<>();
        for (IOSlot slot : getSlots())
        {
            // Each slot's results are appended in slot order, and includeExtents is passed through
            // unchanged.
            result.addAll(slot.searchPOID(query, includeExtents));
        }
        return result;
    }

    /** The object entries of this extent matching an LDAP filter. */
    @Override
    public List<DirectoryEntry> search(String baseClass, String queryExpr)
    {
        FilterExpression filter;
        try
        {
            // The filter is parsed once before the loop; a syntax error surfaces as
            // IllegalArgumentException that carries the parse exception.
            filter = LDAPFilterParser.convertToFilterExpression(queryExpr);
        }
        catch (ParseException ex)
        {
            throw new IllegalArgumentException("query syntax error: " + ex.getMessage(), ex);
        }
        List<DirectoryEntry> result = new ArrayList<>();
        // Iterates the concrete slot class because search(FilterExpression) is package-private
        // there and not part of IOSlot.
        for (IOSlotMemoryBased slot : getChildren(IOSlotMemoryBased.class))
        {
            result.addAll(slot.search(filter));
        }
        return result;
    }
}
