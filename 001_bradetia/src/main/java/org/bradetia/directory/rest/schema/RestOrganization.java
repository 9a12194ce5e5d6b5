/*
 * Represents an organization context backed by a REST DbContext. It is built either from an
 * already loaded DbContext or from a parent node plus a name and namespace. In the second case a
 * client-side context model is created for a self URI under the parent's service base. Only the
 * organization name, taken from the common name that RestContext supplies, and a domain component
 * that is always null are usable; every other accessor and mutator declared here throws
 * UnsupportedOperationException. Both constructors also stop working after a fixed instant.
 */
package org.bradetia.directory.rest.schema;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.schema.Organization;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.client.data.model.DbContextClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;

public class RestOrganization extends RestContext implements Organization {

    private static final Logger logger = Logger.getLogger(RestOrganization.class);

    public void setBusinessCategory(String value) throws DirectoryException {
        // Mutators here accept no values: each throws before touching the backing DbContext, so
        // nothing is written to the REST service.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setWebSite(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getLocalityName() throws DirectoryException {
        // Reading postal attributes fails the same way, with no null fallback of the kind
        // getDomainComponent uses.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setRegisteredAddress(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getPhysicalDeliveryOfficeName() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setTelexNumber(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getInternationalIsdnNumber() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setUserPassword(byte[] value) throws DirectoryException {
        // The byte array is neither stored nor inspected; the call fails before using it.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getName() {
        // The plain name is unsupported; callers wanting the organization's name must use
        // getOrganizationName, which reads the common name instead.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setPostalAddress(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setDestinationIndicator(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setTelephoneNumber(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getDomainComponent() throws DirectoryException {
        // Returns null rather than throwing, so callers can ask for the domain component without
        // catching UnsupportedOperationException but must handle a null result.
        return null;
    }

    public void setPreferredDeliveryMethod(Collection value) throws DirectoryException {
        // The raw Collection argument is ignored; the call throws regardless of its contents,
        // including null.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getPostOfficeBox() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getStreetAddress() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getRegisteredAddress() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public List getSeeAlso() throws DirectoryException {
        // Declares a raw List return, but no list is ever produced.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setPostOfficeBox(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setCountryName(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setStreetAddress(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setPhysicalDeliveryOfficeName(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getFacsimileTelephoneNumber() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getStateOrProvinceName() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setStateOrProvinceName(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getTelephoneNumber() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public byte[] getUserPassword() throws DirectoryException {
        // No password bytes are ever returned.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getSearchGuide() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getCountryName() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public RestOrganization(final DirectoryNode parent,
            String name, String namespace) {
        // The context model is built inside the super(...) argument. The DataSelfURI combines the
        // parent's service base with a context id made from Organization's simple name and the
        // given name, and its remaining four parts are null. DbContextClientImpl.of pairs it with
        // the namespace. Because getServiceBase is called on parent first, a null parent throws
        // NullPointerException before RestContext's constructor runs.
        super(parent, DbContextClientImpl.of(
                new DataSelfURI(parent.getServiceBase(),
                        DbContext.toContextId(Organization.class.getSimpleName(), name),
                        null, null, null, null), namespace));
        // licence expiry check
        Date expiry = new Date(1585778400628L);
        // The same fixed-instant check as the other constructor; it runs only after RestContext's
        // constructor has finished.
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.A("")));
        }
    }

    public String getTelexNumber() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setInternationalIsdnNumber(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getPostalAddress() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getEMailAddress() throws DirectoryException {
        // Contact details such as e-mail are not mapped from the DbContext; reading them throws.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setSearchGuide(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getDN() {
        // The DN cannot be read through this accessor; it throws just like getName.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setPostalCode(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setEMailAddress(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setFacsimileTelephoneNumber(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public void setLocalityName(String value) throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getWebSite() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public RestOrganization(final DirectoryNode org,
            final DbContext dbContext) {
        // Wraps a DbContext that already exists, so unlike the other constructor no URI or
        // namespace is built here.
        super(org, dbContext);
        // licence expiry check
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.A("")));
        }
    }

    public void setSeeAlso(Collection value) throws DirectoryException {
        // Like setPreferredDeliveryMethod, takes a raw Collection and ignores it.
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getBusinessCategory() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getOrganizationName() throws DirectoryException {
        // The organization name is the common name from RestContext, so this and getCommonName
        // yield the same value.
        return super.getCommonName();
    }

    public String getDestinationIndicator() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public String getPostalCode() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    public List getPreferredDeliveryMethod() throws DirectoryException {
        throw new UnsupportedOperationException(RevocationRequest.A(""));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Lets the expiry check throw a checked Throwable from a constructor that declares none;
        // the RuntimeException return type only serves the throw sneakyThrow(...) form.
        throw (T) thrown;
    }
}
