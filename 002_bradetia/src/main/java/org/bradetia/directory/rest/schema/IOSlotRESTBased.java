package org.bradetia.directory.rest.schema;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.rest.client.data.model.DbObjectClientImpl;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;

/**
 *
 * Information Object Slot
 *
 */

public class IOSlotRESTBased extends DirectoryEntryRESTBased implements IOSlot {

    private final static Logger log = Logger.getLogger(IOSlotRESTBased.class);

    public IOSlotRESTBased( DirectoryEntryRESTBased parent, DbObject entry) {
        super(parent, entry);
    }

    protected DbObject getDbObject() {
        return (DbObject) getDbEntry();
    }

    @Override
    public void close() {
        DbObjectClientImpl.evict((DbObjectClientImpl)getDbEntry());
    }

    /**
     * Accessor for common name (distinguishing attribute value in RDN)
     *
     * @return the text value of the common name distinguishing attribute in the RDN
     * @throws DirectoryException when the operation fails
     */
    @Override
    public String getCommonName() throws DirectoryException {
        return ((DbObject)getDbEntry()).getName();
    }

    /**
     * Give the ermType of this entry
     *
     * @return the erm type
     */

    public String getErmType() throws DirectoryException {
        return getExtent().getErmType();
    }

    /**
     * Give the extent of this entry rsp. for this slot
     *
     * @return the extent of this slot
     */

    public IOTypeExtent getExtent() {
        // The parent of a slot must be an IOTypeExtent, or this cast fails.
        return (IOTypeExtent)getParent();
    }

    /**
     * Search for an entry in this slot (always one ? or None -> null)
     *
     * @param poid the POID of the entry to search for
     * @return null or the found entry
     */
    
    public InformationObjectEntry getEntry(POID poid) throws DirectoryException {
        return ((ContextRESTBased) getContext()).getIOEntry(poid);
    }
    
    /**
     * Search for entries beyond this slot
     *
     * @param pattern the POID pattern used for searching in this extent in derived slots
     * @return List of matching entries
     * @throws DirectoryException
     */
    
    public List<InformationObjectEntry> searchEntry(POID pattern) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported.");
    }

    /**
     * Give the latest entry of the entries of this slot
     *
     * @param poid the poid of the newEntry object to search for
     * @return the latest entry.
     */
    
    @Override
    public InformationObjectEntry getLatestEntry(POID poid) throws DirectoryException {
        return getLatestEntry(poid, true);
    }
    
    /**
     * The latest version is looked up for the whole slot, so poid and version do not affect the
     * result. If the slot has no version, the result is null.
     */
    public InformationObjectEntry getLatestEntry(POID poid, boolean version) throws DirectoryException {
        ContextRESTBased context = (ContextRESTBased) getContext();
        DbObjectVersion view = getDataClient().getLatestObjectVersion(this.getDbObject());
        if (view == null)
            return null;
        // The version is registered with the context so repeated calls map it through the same
        // context entry.
        InformationObjectEntry entry = context.addIOEntryIfAbsent(view);
        return entry;
    }

    /**
     * Operation for getting all versions of objects in the slot
     *
     * @return the list of all entries in the slot
     */
    
    public List<InformationObjectEntry> getVersions() throws DirectoryException {
        ContextRESTBased context = (ContextRESTBased) getContext();
        List<DbObjectVersion> ooVersions = getDataClient().getObjectVersions(this.getDbObject());
        // One entry per remote version is returned, in the order the data client returns them, and
        // each is registered with the context.
        return ooVersions.stream()
                .map(dbov -> context.addIOEntryIfAbsent(dbov))
                .collect(Collectors.toList());
    }
    
    /**
     * Operation for adding a new version of objects in the slot
     *
     */
    
    public void addVersion(InformationObjectEntry newEntry) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported.");
    }

}
