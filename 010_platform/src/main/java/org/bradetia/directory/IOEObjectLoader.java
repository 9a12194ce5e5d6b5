package org.bradetia.directory;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.ObjectLoader;
import org.bradetia.jeb.ObjectNotFoundException;

/** Loads referenced objects from the information object entries of a directory. */
public class IOEObjectLoader implements ObjectLoader
{
    private final InformationDirectory infoDir;

    public IOEObjectLoader(InformationDirectory infoDir)
    {
        this.infoDir = infoDir;
    }

    @Override
    public <T extends BoundObjectInstance> T loadObject(POID<T> poid, BoundObjectInstance context)
            throws ObjectNotFoundException
    {
        // Loads the content by default.
        return loadObject(poid, context, true);
    }

    /**
     * Finds the entry of a POID (the latest matching version for a wildcard version) and returns its object.
     *
     * @param doLoad false to only check that the entry exists (returns null)
     */
    @Override
    public <T extends BoundObjectInstance> T loadObject(POID<T> poid, BoundObjectInstance context, boolean doLoad)
            throws ObjectNotFoundException
    {
        InformationObjectEntry ioe = findEntry(poid);
        // A missing entry throws even when doLoad is false.
        if (ioe == null)
        {
            throw new ObjectNotFoundException("no entry for " + poid + " in " + infoDir);
        }
        // With doLoad false, the result is null after the existence check.
        return doLoad ? (T) ioe.getContent() : null;
    }

    private InformationObjectEntry findEntry(POID poid)
    {
        // An exact POID is looked up directly. A wildcard goes through the slot of the context of
        // the POID's RCID, and any missing link gives null.
        if (!poid.isWildcard())
        {
            return infoDir.getInformationObjectEntry(poid);
        }
        IOSlot slot = infoDir.lookupIOSlot(poid);
        return slot == null ? null : slot.getLatestEntry(poid);
    }
}
