/*
 * Represents an organization as a directory entry backed by a REST data context, layered on the
 * shared context behaviour of ContextRESTBased. An organization can be created from a parent entry
 * and a name, which builds a fresh context client whose id combines the type name "Organization"
 * with that name, or it can wrap a DbContext that already exists. Its organization name is not a
 * separate attribute: it is read back from the common name kept by the inherited context state.
 */
package org.bradetia.directory.rest.schema;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.Organization;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.client.data.model.DbContextClientImpl;
import org.bradetia.rest.model.data.DbContext;

/**
 * <p>
 * Organization Entry based on LDAP/Web REST service.
 * </p>
 */

public class OrganizationRESTBased extends ContextRESTBased implements Organization {

    private static final Logger log = Logger.getLogger(OrganizationRESTBased.class);

    /**
     * Builds the context id from the simple interface name "Organization" plus organizationName
     * through DbContext.toContextId, so organization contexts get ids distinct from project
     * contexts that share a name. The id is placed in a DataSelfURI on the parent's database
     * instance, with the four trailing URI parts left null, and is wrapped with the description by
     * DbContextClientImpl.of. Because parent.getDbInstance() runs while the arguments to super are
     * evaluated, a null parent fails with a NullPointerException before any inherited setup runs.
     */
    public OrganizationRESTBased(DirectoryEntryRESTBased parent, String organizationName, String description) {
        super(parent, DbContextClientImpl.of(new DataSelfURI(parent.getDbInstance(), DbContext.toContextId(Organization.class.getSimpleName(), organizationName), null, null, null, null), description));
    }

    /**
     * Wraps a DbContext that was obtained elsewhere, so no new id or URI is built and the context
     * keeps whatever id it already carries.
     */
    public OrganizationRESTBased(DirectoryEntryRESTBased parent, DbContext dbContext) {
        super(parent, dbContext);
    }

    /**
     * Gets the organizationName
     *
     * @return the name
     * @throws org.bradetia.directory.DirectoryException
     */
    @Override
    public String getOrganizationName() throws DirectoryException {
        // Returns the common name held by ContextRESTBased, so any change to how the context
        // stores its common name also changes the organization name reported here.
        return super.getCommonName();
    }

    @Override
    public String getCountryName() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setCountryName(String countryName) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getEMailAddress() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setEMailAddress(String eMailAddress) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getWebSite() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setWebSite(String webSite) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getSearchGuide() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSearchGuide(String searchGuide) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] getUserPassword() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setUserPassword(byte[] userPassword) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List getSeeAlso() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSeeAlso(Collection seeAlso) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getBusinessCategory() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setBusinessCategory(String businessCategory) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getRegisteredAddress() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setRegisteredAddress(String registeredAddress) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getDestinationIndicator() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setDestinationIndicator(String destinationIndicator) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List getPreferredDeliveryMethod() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPreferredDeliveryMethod(Collection preferredDeliveryMethod) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTelexNumber() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTelexNumber(String telexNumber) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getTelephoneNumber() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setTelephoneNumber(String telephoneNumber) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getInternationalIsdnNumber() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setInternationalIsdnNumber(String internationalIsdnNumber) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getFacsimileTelephoneNumber() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setFacsimileTelephoneNumber(String facsimileTelephoneNumber) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getStreetAddress() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStreetAddress(String streetAddress) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPostOfficeBox() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPostOfficeBox(String postOfficeBox) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPostalCode() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPostalCode(String postalCode) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPostalAddress() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPostalAddress(String postalAddress) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPhysicalDeliveryOfficeName() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPhysicalDeliveryOfficeName(String physicalDeliveryOfficeName) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getStateOrProvinceName() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setStateOrProvinceName(String stateOrProvinceName) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getLocalityName() throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setLocalityName(String localityName) throws DirectoryException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getDN() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getDomainComponent() throws DirectoryException {
        return null;
    }
}
