package org.bradetia.directory.memory.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Product;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.objects.FilterExpression;

/**
 * The slot of one named object in the in-memory directory (stand-in for the LDAP server); its children are the object's versions.
 */
public class IOSlotMemoryBased extends DirectoryEntryMemoryBased implements IOSlot
{
    IOSlotMemoryBased(IOTypeExtentMemoryBased extent, String attrType, String name)
    {
        super(extent.getInfoDir(), extent, attrType, name);
    }

    @Override
    public IOTypeExtent getExtent()
    {
        return (IOTypeExtent) getParent();
    }

    @Override
    public String getErmType()
    {
        return getExtent().getErmType();
    }

    /** Adds a version of the object; product objects get Product entries. */
    public InformationObjectEntryMemoryBased addVersion(InformationObject io, String creator)
    {
        // Product here is the ERM binding type. Product versions are
        // InformationObjectEntryMemoryBased subtypes, so search sees them too.
        return io instanceof Product
                ? new ProductMemoryBased(this, io, creator)
                : new InformationObjectEntryMemoryBased(this, io, creator);
    }

    /** The entry of exactly that POID (active or retired form), or null. */
    @Override
    public InformationObjectEntry getEntry(POID poid)
    {
        for (InformationObjectEntry entry : getVersions())
        {
            // Both sides are compared in active form, so the active and the retired POID of a
            // version find the same entry.
            if (entry.getPOID().toActive().equals(poid.toActive()))
            {
                return entry;
            }
        }
        return null;
    }

    /** The newest version whose POID matches the given (possibly wildcard) POID, or null. */
    @Override
    public InformationObjectEntry getLatestEntry(POID poid)
    {
        // Versions are in creation order, so the last match is the most recently created one, not
        // the highest version string.
        Pattern p = poid.toRegexp();
        InformationObjectEntry latest = null;
        for (InformationObjectEntry entry : getVersions())
        {
            // The active form is matched, so retired versions still count as candidates.
            if (p.matcher(entry.getPOID().toActive().getFullID()).matches())
            {
                latest = entry;
            }
        }
        return latest;
    }

    @Override
    public List<InformationObjectEntry> getVersions()
    {
        return getChildren(InformationObjectEntry.class);
    }

    @Override
    public List searchPOID(FilterExpression query, boolean includeExtents)
    {
        return search(query).stream().map(InformationObjectEntry::getPOID).collect(Collectors.toList());
    }

    /** The versions whose object matches the filter (all versions if the filter is null). */
    List<InformationObjectEntry> search(FilterExpression filter)
    {
        List<InformationObjectEntry> result = new ArrayList<>();
        // Every version is included, retired ones too.
        for (InformationObjectEntryMemoryBased entry : getChildren(InformationObjectEntryMemoryBased.class))
        {
            // The filter gets the object and a lookup for named attribute values.
            if (filter == null || filter.matches(entry.getIO(), entry::getAttributeValue))
            {
                result.add(entry);
            }
        }
        return result;
    }
}
