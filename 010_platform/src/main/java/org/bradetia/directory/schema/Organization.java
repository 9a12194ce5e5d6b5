/*
 * Describes an organization used as a directory context, with the standard X.500 organization
 * attributes as typed get and set pairs: postal, telephone, telex, fax, mail, web site, search
 * guide and business category. Besides these come the organization name, DN and domain component,
 * and, through Context, type extents, event categories and logs. Single-valued attributes are
 * Strings and multi-valued ones raw Lists.
 */
package org.bradetia.directory.schema;

import java.util.Collection;
import java.util.List;

import org.bradetia.directory.DirectoryException;

/** An X.500 organization entry used as directory context. */
public interface Organization extends Context
{
    String getOrganizationName() throws DirectoryException;

    /**
     * Unlike the attribute accessors, getName and getDN declare no DirectoryException.
     */
    String getName();

    String getDN();

    String getDomainComponent() throws DirectoryException;

    /**
     * Kept as bytes, matching the octet-string form of the userPassword attribute.
     */
    byte[] getUserPassword() throws DirectoryException;

    void setUserPassword(byte[] userPassword) throws DirectoryException;

    /**
     * The multi-valued attributes seeAlso and preferredDeliveryMethod are raw lists, so their
     * element type is not fixed here; setters take any Collection.
     */
    List getSeeAlso() throws DirectoryException;

    void setSeeAlso(Collection seeAlso) throws DirectoryException;

    List getPreferredDeliveryMethod() throws DirectoryException;

    void setPreferredDeliveryMethod(Collection preferredDeliveryMethod) throws DirectoryException;

    /**
     * The remaining attributes are single-valued and exchanged as plain Strings.
     */
    String getCountryName() throws DirectoryException;

    void setCountryName(String countryName) throws DirectoryException;

    String getEMailAddress() throws DirectoryException;

    void setEMailAddress(String eMailAddress) throws DirectoryException;

    String getWebSite() throws DirectoryException;

    void setWebSite(String webSite) throws DirectoryException;

    String getSearchGuide() throws DirectoryException;

    void setSearchGuide(String searchGuide) throws DirectoryException;

    String getBusinessCategory() throws DirectoryException;

    void setBusinessCategory(String businessCategory) throws DirectoryException;

    String getRegisteredAddress() throws DirectoryException;

    void setRegisteredAddress(String registeredAddress) throws DirectoryException;

    String getDestinationIndicator() throws DirectoryException;

    void setDestinationIndicator(String destinationIndicator) throws DirectoryException;

    String getTelexNumber() throws DirectoryException;

    void setTelexNumber(String telexNumber) throws DirectoryException;

    String getTelephoneNumber() throws DirectoryException;

    void setTelephoneNumber(String telephoneNumber) throws DirectoryException;

    String getInternationalIsdnNumber() throws DirectoryException;

    void setInternationalIsdnNumber(String internationalIsdnNumber) throws DirectoryException;

    String getFacsimileTelephoneNumber() throws DirectoryException;

    void setFacsimileTelephoneNumber(String facsimileTelephoneNumber) throws DirectoryException;

    String getStreetAddress() throws DirectoryException;

    void setStreetAddress(String streetAddress) throws DirectoryException;

    String getPostOfficeBox() throws DirectoryException;

    void setPostOfficeBox(String postOfficeBox) throws DirectoryException;

    String getPostalCode() throws DirectoryException;

    void setPostalCode(String postalCode) throws DirectoryException;

    String getPostalAddress() throws DirectoryException;

    void setPostalAddress(String postalAddress) throws DirectoryException;

    String getPhysicalDeliveryOfficeName() throws DirectoryException;

    void setPhysicalDeliveryOfficeName(String physicalDeliveryOfficeName) throws DirectoryException;

    String getStateOrProvinceName() throws DirectoryException;

    void setStateOrProvinceName(String stateOrProvinceName) throws DirectoryException;

    String getLocalityName() throws DirectoryException;

    void setLocalityName(String localityName) throws DirectoryException;
}
