/*
 * Represents an organization as an o=<name> context entry, adding X.500 organization attributes to
 * the extents and event logs it gets from ContextMemoryBased. Each such attribute is stored in the
 * entry's generic attribute map under its own name. As a result, every setter also advances the
 * modification timestamp, and an attribute that was never set reads as null. Names and the DN are
 * derived from the entry's position rather than stored, and the domain component is read from the
 * directory's base entry.
 */
package org.bradetia.directory.memory.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bradetia.directory.schema.Organization;

/**
 * An organization (o=) context of the in-memory directory (stand-in for the LDAP server); its X.500 attributes are kept by name.
 */
public class OrganizationMemoryBased extends ContextMemoryBased implements Organization
{
    public OrganizationMemoryBased(DirectoryEntryMemoryBased parent, String organizationName, String description)
    {
        // The 'o' RDN attribute makes the entry o=<organizationName>; the super constructor throws
        // DirectoryException if the parent already has an organization of that name.
        super(parent, "o", organizationName, description);
    }

    @Override
    public String getOrganizationName()
    {
        // Organization name, name and common name are all the single RDN value given at
        // construction, and none of them can change.
        return getCommonName();
    }

    @Override
    public String getName()
    {
        return getCommonName();
    }

    @Override
    public String getDN()
    {
        // Derived on each call from the DBID, which is built from this entry's full LDAP name
        // starting at the base.
        return getDBID().toDN();
    }

    @Override
    public String getDomainComponent()
    {
        // Shared by every organization in the directory, because it is the base entry's value and
        // not a value of this entry.
        return getInfoDir().getBaseEntry().getDomainComponent();
    }

    @Override
    public byte[] getUserPassword()
    {
        // Null until setUserPassword stores an array.
        return (byte[]) getAttribute("userPassword");
    }

    @Override
    public void setUserPassword(byte[] userPassword)
    {
        setAttribute("userPassword", userPassword);
    }

    @Override
    public List getSeeAlso()
    {
        // Null until set; setSeeAlso stores a copy, so later changes to the caller's collection
        // are not seen here.
        return (List) getAttribute("seeAlso");
    }

    @Override
    public void setSeeAlso(Collection seeAlso)
    {
        // A null collection sets the attribute to null rather than storing an empty list; in both
        // cases the timestamp is touched.
        setAttribute("seeAlso", seeAlso == null ? null : new ArrayList<>(seeAlso));
    }

    @Override
    public List getPreferredDeliveryMethod()
    {
        return (List) getAttribute("preferredDeliveryMethod");
    }

    @Override
    public void setPreferredDeliveryMethod(Collection preferredDeliveryMethod)
    {
        // Copied the same way as seeAlso, keeping the source collection's iteration order.
        setAttribute("preferredDeliveryMethod",
                preferredDeliveryMethod == null ? null : new ArrayList<>(preferredDeliveryMethod));
    }

    @Override
    public String getCountryName()
    {
        // Each String getter here casts the value that its matching setter stores, and returns
        // null for an attribute that was never set.
        return (String) getAttribute("countryName");
    }

    @Override
    public void setCountryName(String countryName)
    {
        // Each setter replaces the value and touches the entry, even when the new value equals the
        // old one.
        setAttribute("countryName", countryName);
    }

    @Override
    public String getEMailAddress()
    {
        return (String) getAttribute("eMailAddress");
    }

    @Override
    public void setEMailAddress(String eMailAddress)
    {
        setAttribute("eMailAddress", eMailAddress);
    }

    @Override
    public String getWebSite()
    {
        return (String) getAttribute("webSite");
    }

    @Override
    public void setWebSite(String webSite)
    {
        setAttribute("webSite", webSite);
    }

    @Override
    public String getSearchGuide()
    {
        return (String) getAttribute("searchGuide");
    }

    @Override
    public void setSearchGuide(String searchGuide)
    {
        setAttribute("searchGuide", searchGuide);
    }

    @Override
    public String getBusinessCategory()
    {
        return (String) getAttribute("businessCategory");
    }

    @Override
    public void setBusinessCategory(String businessCategory)
    {
        setAttribute("businessCategory", businessCategory);
    }

    @Override
    public String getRegisteredAddress()
    {
        return (String) getAttribute("registeredAddress");
    }

    @Override
    public void setRegisteredAddress(String registeredAddress)
    {
        setAttribute("registeredAddress", registeredAddress);
    }

    @Override
    public String getDestinationIndicator()
    {
        return (String) getAttribute("destinationIndicator");
    }

    @Override
    public void setDestinationIndicator(String destinationIndicator)
    {
        setAttribute("destinationIndicator", destinationIndicator);
    }

    @Override
    public String getTelexNumber()
    {
        return (String) getAttribute("telexNumber");
    }

    @Override
    public void setTelexNumber(String telexNumber)
    {
        setAttribute("telexNumber", telexNumber);
    }

    @Override
    public String getTelephoneNumber()
    {
        return (String) getAttribute("telephoneNumber");
    }

    @Override
    public void setTelephoneNumber(String telephoneNumber)
    {
        setAttribute("telephoneNumber", telephoneNumber);
    }

    @Override
    public String getInternationalIsdnNumber()
    {
        return (String) getAttribute("internationalIsdnNumber");
    }

    @Override
    public void setInternationalIsdnNumber(String internationalIsdnNumber)
    {
        setAttribute("internationalIsdnNumber", internationalIsdnNumber);
    }

    @Override
    public String getFacsimileTelephoneNumber()
    {
        // Telephone, fax, ISDN and telex numbers are stored exactly as given, with no format
        // check.
        return (String) getAttribute("facsimileTelephoneNumber");
    }

    @Override
    public void setFacsimileTelephoneNumber(String facsimileTelephoneNumber)
    {
        setAttribute("facsimileTelephoneNumber", facsimileTelephoneNumber);
    }

    @Override
    public String getStreetAddress()
    {
        return (String) getAttribute("streetAddress");
    }

    @Override
    public void setStreetAddress(String streetAddress)
    {
        setAttribute("streetAddress", streetAddress);
    }

    @Override
    public String getPostOfficeBox()
    {
        return (String) getAttribute("postOfficeBox");
    }

    @Override
    public void setPostOfficeBox(String postOfficeBox)
    {
        setAttribute("postOfficeBox", postOfficeBox);
    }

    @Override
    public String getPostalCode()
    {
        // Postal code, post office box, postal address and street address are separate attributes,
        // and none is derived from another.
        return (String) getAttribute("postalCode");
    }

    @Override
    public void setPostalCode(String postalCode)
    {
        setAttribute("postalCode", postalCode);
    }

    @Override
    public String getPostalAddress()
    {
        return (String) getAttribute("postalAddress");
    }

    @Override
    public void setPostalAddress(String postalAddress)
    {
        setAttribute("postalAddress", postalAddress);
    }

    @Override
    public String getPhysicalDeliveryOfficeName()
    {
        return (String) getAttribute("physicalDeliveryOfficeName");
    }

    @Override
    public void setPhysicalDeliveryOfficeName(String physicalDeliveryOfficeName)
    {
        setAttribute("physicalDeliveryOfficeName", physicalDeliveryOfficeName);
    }

    @Override
    public String getStateOrProvinceName()
    {
        // State or province and locality are plain strings with no check against countryName.
        return (String) getAttribute("stateOrProvinceName");
    }

    @Override
    public void setStateOrProvinceName(String stateOrProvinceName)
    {
        setAttribute("stateOrProvinceName", stateOrProvinceName);
    }

    @Override
    public String getLocalityName()
    {
        return (String) getAttribute("localityName");
    }

    @Override
    public void setLocalityName(String localityName)
    {
        // As with every setter here, passing null stores null, and getLocalityName then returns
        // null just as it does for a value that was never set.
        setAttribute("localityName", localityName);
    }
}
