/*
 * Represents a project as a REST-backed context that also keeps a cache of its product entries,
 * keyed by POID. getProducts fetches objects from the product and Ship type extents, stores each
 * one in the cache and returns them. getProduct, addIOEntryIfAbsent and subEntries all feed from
 * or into that cache, so each call to getProducts or subEntries repeats the fetch. The cache and
 * fetch methods that change it are synchronized on the project instance.
 */
package org.bradetia.directory.rest.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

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
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbObjectVersion;

/**
 * Project
 */

public class ProjectRESTBased extends ContextRESTBased implements Project {

    private static final Logger log = Logger.getLogger(ProjectRESTBased.class);

    /**
     * Maps each product's POID to its entry; a later put with the same POID replaces the earlier
     * entry, so the map holds the most recently fetched or added instance. Marked transient, so it
     * is excluded from Java serialization.
     */
    private final transient Map<POID, ProductRESTBased> products = new HashMap<POID, ProductRESTBased>();

    public ProjectRESTBased(DirectoryEntryRESTBased parent, String name, String description) {
        // Same construction as an organization context, except the context id is built from the
        // type name "Project" and the given name.
        super(parent, DbContextClientImpl.of(new DataSelfURI(parent.getDbInstance(), DbContext.toContextId(Project.class.getSimpleName(), name), null, null, null, null), description));
    }

    public ProjectRESTBased(DirectoryEntryRESTBased parent, DbContext dbContext) {
        super(parent, dbContext);
    }

    /**
     * Gets a list of the parent entities.
     *
     * @return the parent entities.
     * @throws org.bradetia.directory.DirectoryException
     */
    @Override
    public List getParents() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sets a parent entities of this entry
     *
     * @param parents
     * @throws org.bradetia.directory.DirectoryException
     */
    @Override
    public void setParents(Collection parents) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The manager of the project
     *
     * @return the manager's name
     * @throws org.bradetia.directory.DirectoryException
     */
    @Override
    public String getManager() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sets the manager of the project
     *
     * @param manager
     * @throws org.bradetia.directory.DirectoryException
     */
    @Override
    public void setManager(String manager) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The point of contact for the project
     *
     * @return the name of the point of contact
     * @throws org.bradetia.directory.DirectoryException
     */
    @Override
    public String getPointOfContact() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sets the point of contact
     *
     * @param pointOfContact
     * @throws org.bradetia.directory.DirectoryException
     */
    @Override
    public void setPointOfContact(String pointOfContact) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Returns the organization for this project
     *
     * @return Organization
     * @throws org.bradetia.directory.DirectoryException
     */
    @Override
    public Organization getParentOrganization() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sets the organization for this project
     *
     * @param organization
     * @throws org.bradetia.directory.DirectoryException
     */
    @Override
    public void setParentOrganization(Organization organization) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public synchronized List<Product> getProducts() throws DirectoryException {
        // The extent is looked up by the fully qualified name of the binding Product class, not by
        // the directory schema Product interface this method returns.
        IOTypeExtent productIOT = getIOTypeExtent(org.bradetia.binding.erm.Product.class.getName());
        // The raw-list casts are unchecked: they succeed here but rely on getObjectsOfType
        // returning ProductRESTBased instances, or a later element access fails with a
        // ClassCastException.
        List<ProductRESTBased> updatedProducts = (List<ProductRESTBased>) (List) getObjectsOfType(productIOT);
        IOTypeExtent shipIOT = getIOTypeExtent(Ship.class.getName());
        // Ship objects are appended to the same list, so the list returned from getObjectsOfType
        // for products must be mutable.
        updatedProducts.addAll((Collection<? extends ProductRESTBased>) (Collection) getObjectsOfType(shipIOT));
        // Registers every fetched entry in the cache; addProduct is also synchronized, and because
        // Java locks are reentrant the call succeeds while getProducts holds the lock.
        updatedProducts.stream().forEach(this::addProduct);
        return (List<Product>) (List) updatedProducts;
    }

    @Override
    public List<DirectoryEntry> getProcesses() throws DirectoryException {
        IOTypeExtent iot = getIOTypeExtent(Process.class.getName());
        if (iot == null) {
            // A project with no Process extent yields an empty, unmodifiable list rather than
            // null.
            return Collections.EMPTY_LIST;
        }
        // Only the class name is set in this POID; its toLDAPSearchExpr form becomes the value
        // matched against tgisPOID among tgisInformationObject entries in the extent.
        POID anyProcessPOID = new POID("", Process.class.getName(), "", "");
        List<DirectoryEntry> processes = iot.search("tgisInformationObject", "(tgisPOID=" + anyProcessPOID.toLDAPSearchExpr() + ")");
        return processes;
    }

    @Override
    public Product getProduct(POID productPOID) throws DirectoryException {
        // Refetches all products to refresh the cache before the lookup, so every call pays for a
        // full fetch; an unknown POID returns null from the map. The lookup itself runs outside
        // the synchronized block.
        getProducts();
        return this.products.get(productPOID);
    }

    public synchronized ProductRESTBased addProduct(ProductRESTBased product) {
        // A null product throws NullPointerException with this message, and the map is left
        // unchanged.
        products.put(Objects.requireNonNull(product, "non-null product required").getPOID(), product);
        return product;
    }

    @Override
    public InformationObjectEntryRESTBased addIOEntryIfAbsent(DbObjectVersion dbov) {
        // Indexes entries added through the inherited path as products when they are
        // ProductRESTBased, so the cache also covers entries that arrive outside getProducts.
        InformationObjectEntryRESTBased ioe = super.addIOEntryIfAbsent(dbov);
        if (ioe instanceof ProductRESTBased) {
            addProduct((ProductRESTBased) ioe);
        }
        return ioe;
    }

    @Override
    protected Map<POID, DirectoryEntryRESTBased> subEntries() {
        // Product entries are overlaid on the inherited map, so any inherited entry with the same
        // POID is replaced by the product instance; building this map triggers a fresh product
        // fetch.
        Map<POID, DirectoryEntryRESTBased> subEntries = super.subEntries();
        getProducts().forEach(iot -> {
            DirectoryEntryRESTBased based = subEntries.put(iot.getPOID(), (DirectoryEntryRESTBased) iot);
        });
        return subEntries;
    }
}
