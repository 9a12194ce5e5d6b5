/*
 * Builds directory entries for the REST-backed directory behind the DirectoryEntryFactory
 * interface. The generic create methods map a requested entry class onto the matching typed
 * builder. Organizations, projects and adapters are built as REST-based objects that wrap their
 * parent, and each of these builders casts the parent to DirectoryEntryRESTBased. The timestamped
 * create runs the plain create and then stamps the result, so its entries must also be REST-based.
 * The class holds no instance state beyond a static logger, so one instance can serve any number
 * of calls.
 */
package org.bradetia.directory.rest;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryEntryFactory;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.rest.schema.AdapterRESTBased;
import org.bradetia.directory.rest.schema.DirectoryEntryRESTBased;
import org.bradetia.directory.rest.schema.OrganizationRESTBased;
import org.bradetia.directory.rest.schema.ProjectRESTBased;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Country;
import org.bradetia.directory.schema.DomainComponentObject;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.directory.schema.GroupOfNames;
import org.bradetia.directory.schema.GroupOfUniqueNames;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InetOrgPerson;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.directory.schema.InformationObjectEntryExt;
import org.bradetia.directory.schema.Locality;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.OrganizationalRole;
import org.bradetia.directory.schema.OrganizationalUnit;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.directory.schema.ProjectAdapters;
import org.bradetia.util.TimeStamp;

public class RestDirectoryEntryFactoryImpl implements DirectoryEntryFactory {

    private static final Logger log = Logger.getLogger(RestDirectoryEntryFactoryImpl.class);

    public DBID newDBID(DBID parentDBID, String name, Class<? extends DirectoryEntry> type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Chooses the builder by exact class identity with ==, so only these nine classes are matched.
     * A subclass, another interface or a null type falls through to the exception at the end. For
     * example, Project.class leads to newProject(parent, name, null), giving a project with no
     * description.
     */
    public <T extends DirectoryEntry> T create(Class<T> type, DirectoryEntry parent, String name) {
        if (type == Organization.class) {
            // Builders that accept a description, surname or member get null here, because create
            // carries only a name.
            return (T) newOrganization(parent, name, null);
        } else if (type == OrganizationalUnit.class) {
            return (T) newOrganizationalUnit(parent, name);
        } else if (type == Project.class) {
            return (T) newProject(parent, name, null);
        } else if (type == DomainComponentObject.class) {
            return (T) newDomainComponentObject(parent, name);
        } else if (type == Country.class) {
            return (T) newCountry(parent, name);
        } else if (type == Locality.class) {
            return (T) newLocality(parent, name);
        } else if (type == OrganizationalRole.class) {
            return (T) newOrganizationalRole(parent, name);
        } else if (type == InetOrgPerson.class) {
            return (T) newInetOrgPerson(parent, name, null);
        } else if (type == GroupOfUniqueNames.class) {
            return (T) newGroupOfUniqueNames(parent, name, null);
        }

        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Builds the entry through the three-argument create first and only then casts it to
     * DirectoryEntryRESTBased to set the creation time. An unmatched type therefore throws before
     * any stamping happens, and a result that is not REST-based fails the cast with
     * ClassCastException.
     */
    public <T extends DirectoryEntry> T create(Class<T> type, DirectoryEntry parent, String name, TimeStamp createTimestamp) {
        T entry = create(type, parent, name);
        ((DirectoryEntryRESTBased) entry).updateCreateTimeStamp(createTimestamp);
        return entry;
    }

    public ProjectAdapters newProjectAdapters(DirectoryEntry parent, String commonName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DomainComponentObject newDomainComponentObject(DirectoryEntry parent, String domainComponent) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Country newCountry(DirectoryEntry parent, String countryName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Locality newLocality(DirectoryEntry parent, String localityName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Organization newOrganization(DirectoryEntry parent, String organizationName, String description) {
        // The parent cast throws ClassCastException for a parent that is not REST-based. A null
        // parent passes the cast and is handed to the constructor unchanged.
        return new OrganizationRESTBased((DirectoryEntryRESTBased) parent, organizationName, description);
    }

    public OrganizationalUnit newOrganizationalUnit(DirectoryEntry parent, String organizationalUnitName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public OrganizationalRole newOrganizationalRole(DirectoryEntry parent, String commonName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public GroupOfNames newGroupOfNames(DirectoryEntry parent, String commonName, String member) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public GroupOfUniqueNames newGroupOfUniqueNames(DirectoryEntry parent, String commonName, String uniqueMember) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InetOrgPerson newInetOrgPerson(DirectoryEntry parent, String commonName, String surName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InetOrgPerson newInetOrgPerson(DirectoryEntry parent, String commonName, String surName, boolean createAccount) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Adapter newAdapter(DirectoryEntry parent, String rcid, String commonName, String description, String localityName, String organizationalUnitName, String seeAlso, String application, String applicationRevision, String revision, String target, AdapterType type, Context context, String provider, String domainContext) {
        // The remote source is built from rcid, description, application, applicationRevision and
        // revision. The AdapterRESTBased constructor checks context and throws
        // IllegalArgumentException unless it is a ContextRESTBased. On success that constructor
        // has already registered the adapter with the parent's directory by RCID, so calling this
        // builder has that side effect.
        AdapterRESTBased adapter = new AdapterRESTBased((DirectoryEntryRESTBased) parent, context, rcid, description, application, applicationRevision, revision);
        return adapter;
    }

    @Override
    public Project newProject(DirectoryEntry parent, String name, String description) {
        // Follows the same parent rule as newOrganization: the cast succeeds only for a REST-based
        // or null parent.
        return new ProjectRESTBased((DirectoryEntryRESTBased) parent, name, description);
    }

    public IOTypeExtent newIOTypeExtent(Context c, String ermType) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public IOSlot newIOSlot(IOTypeExtent iot, String commonName, String ermType) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InformationObjectEntry newInformationObjectEntry(IOSlot ios, InformationObject io) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InformationObjectEntry newInformationObjectEntry(IOSlot ios, InformationObject io, byte[] serializedData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InformationObjectEntry newInformationObjectEntry(IOSlot ios, InformationObject io, Product productContext) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InformationObjectEntry newInformationObjectEntry(IOSlot ios, InformationObject io, byte[] serializedData, Product productContext) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InformationObjectEntryExt newInformationObjectEntryExt(IOSlot ios, InformationObjectEntry baseIOE, InformationObject io, byte[] serializedData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InformationObjectEntryExt newInformationObjectEntryExt(IOSlot ios, InformationObjectEntry baseIOE, InformationObject io, byte[] serializedData, Product productContext) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Product newProduct(IOSlot ios, org.bradetia.binding.erm.Product productIO, byte[] serializedData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Product newProduct(IOSlot ios, Product baseIOE, org.bradetia.binding.erm.Product productIO, byte[] serializedData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EventLog newEventLog(Context c, EventCategory ec) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
