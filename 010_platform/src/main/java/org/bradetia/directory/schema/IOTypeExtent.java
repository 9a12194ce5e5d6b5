package org.bradetia.directory.schema;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.objects.FilterExpression;

/** The extent of all objects of one ERM type in a context. */
public interface IOTypeExtent extends DirectoryEntry
{
    Context getContext();

    String getErmType() throws DirectoryException;

    /**
     * Each slot holds the versions of one object; ProjectMemoryBased reads the latest entry of
     * each slot through this.
     */
    Collection<IOSlot> getSlots() throws DirectoryException;

    Set<IOSlot> getSlots(String namePattern);

    IOSlot getSlot(String name) throws DirectoryException;

    /** POIDs of the object versions in this extent matching the filter. */
    List searchPOID(FilterExpression query, boolean includeExtents);

    List<DirectoryEntry> search(String baseClass, String queryExpr);
}
