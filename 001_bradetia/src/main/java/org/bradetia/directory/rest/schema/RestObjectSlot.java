/*
 * Presents one REST DbObject as a directory slot. Lookups and version lists go through the
 * enclosing RestContext and the data service, and each DbObjectVersion becomes an entry via
 * ctx.entryFor. The parent is treated as the type extent that supplies the ERM type. Adding
 * versions and searching entries are unsupported, and close evicts the cached client model.
 */
package org.bradetia.directory.rest.schema;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.rest.client.data.model.DbObjectClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;

public class RestObjectSlot
        extends DirectoryNode
        implements
        IOSlot {

    private static final Logger logger = Logger.getLogger(RestObjectSlot.class);

    public InformationObjectEntry getEntry(POID poid) throws DirectoryException {
        // Delegates to the enclosing context, so getContext must return a RestContext or this cast
        // throws ClassCastException.
        return ((RestContext) getContext()).findEntry(poid);
    }

    public void addVersion(InformationObjectEntry entry) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getErmType() throws DirectoryException {
        return getExtent().getErmType();
    }

    public List<InformationObjectEntry> searchEntry(POID poid) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    @Override
    public String getCommonName() throws DirectoryException {
        return getDbObject().getName();
    }

    @Override
    public InformationObjectEntry getLatestEntry(POID poid) throws DirectoryException {
        // Passes true, but the two-argument form uses neither the format flag nor the poid.
        return getLatestEntry(poid, true);
    }

    protected DbObject getDbObject() {
        // Reads back the DbObject given to the constructor as the data model.
        return (DbObject) getDataModel();
    }

    public RestObjectSlot(
            final DirectoryNode slot,
            final DbObject obj) {
        super(slot, obj);
        // licence expiry check
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.A("")));
        }
    }

    @Override
    public List<InformationObjectEntry> getVersions() throws DirectoryException {
        RestContext ctx = (RestContext) getContext();

        // Fetches every version of the object from the data service and maps each through the
        // context, keeping the service's order.
        return getDataService().getObjectVersions(getDbObject()).stream().map(
                ver -> ctx.entryFor(ver))
                .collect(Collectors.toList());
    }

    public InformationObjectEntry getLatestEntry(POID poid, boolean format) throws DirectoryException {
        RestContext ctx = (RestContext) getContext();

        DbObjectVersion ver = getDataService().getLatestObjectVersion(getDbObject());
        // A null latest version means the object has none, so null is returned instead of an
        // entry.
        if (ver == null) {
            return null;
        } else {
            return ctx.entryFor(ver);
        }
    }

    @Override
    public void close() {
        // Requires the data model to be a DbObjectClientImpl; any other DbObject implementation
        // makes this cast throw ClassCastException.
        DbObjectClientImpl.evict((DbObjectClientImpl) getDataModel());
    }

    public IOTypeExtent getExtent() {
        // getErmType relies on this cast, so the parent node must implement IOTypeExtent.
        return (IOTypeExtent) getParent();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
