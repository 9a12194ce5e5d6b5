package org.bradetia.directory.rest.schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.rest.InformationDirectoryREST;
import org.bradetia.directory.schema.DomainComponentObject;
import org.bradetia.rest.client.data.model.DbInstanceClientImpl;

/**
 * Domain Component base entry in memory representation
 *
 */

public class DomainComponentObjectRESTBased extends DirectoryEntryRESTBased implements DomainComponentObject {
    private static final Logger log = Logger.getLogger(DomainComponentObjectRESTBased.class);
    private final InformationDirectoryREST infoDir;


    /**
     * Constructor
     *
     * @param infoDir the associated information directory
     * @param entry the root entry data base entry the infoDir relates to
     */

    public DomainComponentObjectRESTBased(InformationDirectoryREST infoDir,DbInstanceClientImpl entry) {
        // This is the root of the entry tree and has no parent. The entry argument is checked
        // first, then infoDir.
        super( null, Objects.requireNonNull(entry,"valid remote DbInstance argument required"));
        this.infoDir = Objects.requireNonNull(infoDir,"valid InformationDirectory argument required");
    }

    @Override
    public InformationDirectoryREST getInfoDir() {
        return infoDir;
    }

    @Override
    public void close() {
        // Closing the root evicts the database instance it wraps.
        DbInstanceClientImpl.evict(getDbInstance());
    }
    
    @Override
    DbInstanceClientImpl getDbInstance() {
        // The root's DbEntry is the database instance itself, which ends the upward delegation of
        // getDbInstance().
        return (DbInstanceClientImpl)getDbEntry();
    }

    public String getDomainComponent() throws DirectoryException {
        return getDbInstance().getBaseEntry();
    }

    /**
     * Accessor for common name (distinguishing attribute value in RDN)
     *
     * @return the text value of the common name distinguishing attribute in the RDN
     * @throws DirectoryException when the operation fails
     */
    @Override
    public String getCommonName() throws DirectoryException {
        return getDomainComponent();
    }

    @Override
    protected Map<POID,DirectoryEntryRESTBased> subEntries()  {
        // Contexts are keyed by POID, so of two contexts with equal POIDs only the last one
        // remains.
        Map<POID,DirectoryEntryRESTBased> subentries = new HashMap<POID,DirectoryEntryRESTBased>();
        for(ContextRESTBased context:getInfoDir().getContexts())
            subentries.put(context.getPOID(),context);
        return subentries;
    }

    @Override
    public DBID getParentDBID() throws DirectoryException {
        // The root entry has no parent DBID.
        return null;
    }

}
