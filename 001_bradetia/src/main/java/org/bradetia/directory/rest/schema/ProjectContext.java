/*
 * Extends a REST context with a per-project registry of products. Products are gathered from the
 * Product and Ship type extents on each getProducts call and recorded by POID, and entries created
 * through entryFor are recorded as they appear. Both getProduct and getEntryMap refresh the
 * registry before reading it. Processes are found by searching the Process extent. The
 * organization, manager, parent and point-of-contact accessors all throw
 * UnsupportedOperationException, and both constructors fail once the current time is past a fixed
 * instant.
 */
package org.bradetia.directory.rest.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Ship;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.client.data.model.DbContextClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbObjectVersion;

/**
 * A model of a project. A context that adds the notions of products and processes to its entries.
 */
public class ProjectContext extends RestContext implements Project {
    private static final Logger LOG = Logger.getLogger(ProjectContext.class);

    /**
     * Kept across calls and only ever added to; it is transient, so Java serialization skips it.
     */
    private final transient Map<POID, ProductVersion> productsByPOID = new HashMap<>();

    synchronized public List<Product> getProducts() throws DirectoryException {
        // The Ship results are appended to this list, and each element is cast to ProductVersion,
        // so an entry of any other class makes the call fail with ClassCastException.
        List<Product> entries = entriesOf(getIOTypeExtent(org.bradetia.binding.erm.Product.class.getName()));
        entries.addAll(entriesOf(getIOTypeExtent(Ship.class.getName())));
        entries.stream().forEach(p -> addProduct((ProductVersion) p));
        return entries;
    }

    public List<DirectoryEntry> getProcesses() throws DirectoryException {
        IOTypeExtent extent;
        // A context without a Process extent yields an empty list instead of searching.
        if((extent = getIOTypeExtent(Process.class.getName())) == null) return Collections.EMPTY_LIST;
        POID p = new POID("", Process.class.getName(), "", "");
        return extent.search(RevocationRequest.decodeString(""), RevocationRequest.decodeString("") + p.toLDAPSearchExpr() + RevocationRequest.decodeString(""));
    }

    public synchronized ProductVersion addProduct(ProductVersion product) {
        // A null product throws NullPointerException; a second product with the same POID replaces
        // the first.
        productsByPOID.put(Objects.requireNonNull(product, RevocationRequest.decodeString("")).getPOID(), product);
        return product;
    }

    @Override
    public InformationObjectEntryImpl entryFor(DbObjectVersion objectVersion) {
        InformationObjectEntryImpl entry;
        // Recording here keeps productsByPOID current for entries created outside getProducts.
        if((entry = super.entryFor(objectVersion)) instanceof ProductVersion) {
            addProduct((ProductVersion) entry);
        }
        return entry;
    }

    public Product getProduct(POID poid) throws DirectoryException {
        // Reloading first registers every product currently in the two extents; an unknown POID
        // returns null.
        getProducts();
        return productsByPOID.get(poid);
    }

    public Organization getParentOrganization() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public String getManager() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public List getParents() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setPointOfContact(String s) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @SneakyThrows
    public ProjectContext(DirectoryNode parent, DbContext context) {
        super(parent, context);
        // LICENSE CHECK
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }

    @SneakyThrows
    public ProjectContext(DirectoryNode parent, String name, String description) {
        // Builds a new context client whose id is derived from the Project simple name and the
        // given name, addressed through the parent's client.
        super(parent, DbContextClientImpl.of(new DataSelfURI(parent.getClientImpl(), DbContext.toContextId(Project.class.getSimpleName(), name)), description));
        // LICENSE CHECK
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }

    public void setParentOrganization(Organization organization) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public String getPointOfContact() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setManager(String s) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    public void setParents(Collection collection) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    protected Map<POID, DirectoryNode> getEntryMap() {
        Map<POID, DirectoryNode> m = super.getEntryMap();
        // Products are added after the inherited entries, so a product whose POID is already
        // present replaces that entry.
        getProducts().forEach(p -> m.put(p.getPOID(), (DirectoryNode) p));
        return m;
    }
}
