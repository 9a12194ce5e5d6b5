package org.bradetia.directory.schema;

import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.objects.FilterExpression;

/** The slot holding all versions of one named object of a type extent. */
public interface IOSlot extends DirectoryEntry
{
    IOTypeExtent getExtent();

    String getErmType() throws DirectoryException;

    InformationObjectEntry getEntry(POID poid) throws DirectoryException;

    InformationObjectEntry getLatestEntry(POID poid) throws DirectoryException;

    List<InformationObjectEntry> getVersions() throws DirectoryException;

    /** POIDs of the object versions in this slot matching the filter. */
    List searchPOID(FilterExpression query, boolean includeExtents);

    default Context getContext()
    {
        // The slot holds no context of its own; it is reached through the extent.
        return getExtent().getContext();
    }

    /** The entry of the given version of this slot's object, or null. */
    default InformationObjectEntry getVersion(String version)
    {
        // The version must be non-null because equals is called on it. If a version appears twice,
        // the first one in getVersions order wins.
        return getVersions().stream()
                .filter(e -> version.equals(e.getVersion()))
                .findFirst().orElse(null);
    }
}
