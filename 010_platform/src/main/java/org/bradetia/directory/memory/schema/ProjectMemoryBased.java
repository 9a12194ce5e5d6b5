/*
 * Implements a project context whose attributes (parents, manager, point of contact, parent
 * organization) live in the inherited attribute store and whose products and processes are read
 * from the context's own type extents. Products and processes are both found by latestEntries,
 * which keeps the extents whose API class fits a binding ERM type and takes the latest version
 * from each of their slots. getProduct then matches those products against a POID pattern.
 */
package org.bradetia.directory.memory.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Process;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;

/**
 * A project (cn=) context of the in-memory directory (stand-in for the LDAP server); its products are the product objects published in it.
 */
public class ProjectMemoryBased extends ContextMemoryBased implements Project
{
    public ProjectMemoryBased(DirectoryEntryMemoryBased parent, String name, String description)
    {
        super(parent, "cn", name, description);
    }

    @Override
    public List getParents()
    {
        return (List) getAttribute("parents");
    }

    @Override
    public void setParents(Collection parents)
    {
        // Copies the collection into a new list, so later changes to the caller's collection do
        // not reach the stored attribute; null is stored as null.
        setAttribute("parents", parents == null ? null : new ArrayList<>(parents));
    }

    @Override
    public String getManager()
    {
        return (String) getAttribute("manager");
    }

    @Override
    public void setManager(String manager)
    {
        setAttribute("manager", manager);
    }

    @Override
    public String getPointOfContact()
    {
        return (String) getAttribute("pointOfContact");
    }

    @Override
    public void setPointOfContact(String pointOfContact)
    {
        setAttribute("pointOfContact", pointOfContact);
    }

    @Override
    public Organization getParentOrganization()
    {
        // The organization is stored and returned as the object itself, not as a name or DN.
        return (Organization) getAttribute("parentOrganization");
    }

    @Override
    public void setParentOrganization(Organization organization)
    {
        setAttribute("parentOrganization", organization);
    }

    /** The latest version of every product object (ships included) published in this project. */
    @Override
    public List<Product> getProducts()
    {
        // Two Product types meet here: the binding ERM Product picks the extents, and the schema
        // Product filters their entries, so a latest entry of a product extent that is not a
        // schema Product is left out.
        return latestEntries(org.bradetia.binding.erm.Product.class, Product.class);
    }

    /** The latest version of every process object published in this project. */
    @Override
    public List<DirectoryEntry> getProcesses()
    {
        // DirectoryEntry accepts any entry, so every process slot with a latest entry contributes
        // it.
        return latestEntries(Process.class, DirectoryEntry.class);
    }

    /** The latest product version whose POID matches the given (possibly wildcard) POID, or null. */
    @Override
    public Product getProduct(POID productPOID)
    {
        Product found = null;
        // The loop does not stop at the first match, so when a wildcard POID matches two products
        // the one listed later wins; a null productPOID fails at toRegexp.
        for (Product product : getProducts())
        {
            if (productPOID.toRegexp().matcher(product.getPOID().getFullID()).matches())
            {
                found = product;
            }
        }
        return found;
    }

    private <T> List<T> latestEntries(Class<?> ermType, Class<T> entryType)
    {
        List<T> entries = new ArrayList<>();
        for (IOTypeExtent iot : getIOTypeExtents())
        {
            // isAssignableFrom also accepts extents whose API class is a subtype of the ERM type.
            if (ermType.isAssignableFrom(iot.getAPIClass()))
            {
                for (IOSlot slot : iot.getSlots())
                {
                    // Each slot gives at most one entry, the one getLatestEntry returns for
                    // POID.ANY; a null result fails isInstance below and is skipped.
                    InformationObjectEntry latest = slot.getLatestEntry(POID.ANY);
                    if (entryType.isInstance(latest))
                    {
                        entries.add(entryType.cast(latest));
                    }
                }
            }
        }
        return entries;
    }
}
