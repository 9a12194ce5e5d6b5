/*
 * Extends a context with project membership (parent projects and a parent organization) and
 * manager and contact attributes. It also lists the product and process entries published in the
 * project, and getProduct looks up one product by POID.
 */
package org.bradetia.directory.schema;

import java.util.Collection;
import java.util.List;

import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;

/** A project context holding products (ships) and processes. */
public interface Project extends Context
{
    /**
     * A raw list; the type of the parent values is not fixed by this interface.
     */
    List getParents() throws DirectoryException;

    void setParents(Collection parents) throws DirectoryException;

    String getManager() throws DirectoryException;

    void setManager(String manager) throws DirectoryException;

    String getPointOfContact() throws DirectoryException;

    void setPointOfContact(String pointOfContact) throws DirectoryException;

    Organization getParentOrganization() throws DirectoryException;

    void setParentOrganization(Organization organization) throws DirectoryException;

    List<Product> getProducts() throws DirectoryException;

    List<DirectoryEntry> getProcesses() throws DirectoryException;

    Product getProduct(POID productPOID) throws DirectoryException;
}
