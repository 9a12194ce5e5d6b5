/*
 * Builds directory entries for the REST-backed directory, turning a parent entry and names into
 * concrete node objects. The generic create methods dispatch on the requested class to the typed
 * newX methods. Of those, only newOrganization, newProject and newAdapter return objects, each
 * wrapping the parent cast to DirectoryNode, while every other newX method throws
 * UnsupportedOperationException. An instance initializer runs on every construction and makes the
 * factory unusable once the system clock passes a fixed instant.
 */
package org.bradetia.directory.rest;

import lombok.Lombok;

import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.DBID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryEntryFactory;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.rest.schema.DirectoryNode;
import org.bradetia.directory.rest.schema.ProjectContext;
import org.bradetia.directory.rest.schema.PublisherAdapter;
import org.bradetia.directory.rest.schema.RestOrganization;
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
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.TimeStamp;

public class RestDirectoryEntryFactory implements DirectoryEntryFactory {
	
	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(RestDirectoryEntryFactory.class);
	
	/**
	 * Matches the class token by identity, so a subclass or any type not listed falls through to
	 * the final throw. Several branches reach methods that themselves throw
	 * UnsupportedOperationException, so only Organization.class and Project.class yield an entry.
	 * For example, create(Project.class, parent, "p") calls newProject(parent, "p", null) and
	 * returns a ProjectContext with no description.
	 */
	public <T extends DirectoryEntry> T create(Class<T> aClass, DirectoryEntry directoryEntry, String s) {
		if (aClass == Organization.class) {
			return (T) newOrganization(directoryEntry, s, null);
		}
		if( aClass == OrganizationalUnit.class ){
			return ( T ) newOrganizationalUnit(directoryEntry, s);
		}
		if( aClass == Project.class ){
			return ( T ) newProject(directoryEntry, s, null);
		}
		if( aClass == DomainComponentObject.class ){
			return ( T ) newDomainComponentObject(directoryEntry, s);
		}
		if( aClass == Country.class ){
			return ( T ) newCountry( directoryEntry, s );
		}
		if( aClass == Locality.class ){
			return ( T ) newLocality(directoryEntry, s);
		}
		if( aClass == OrganizationalRole.class ){
			return ( T ) newOrganizationalRole(directoryEntry, s);
		}
		if( aClass == InetOrgPerson.class ){
			return ( T ) newInetOrgPerson(directoryEntry, s, null);
		}
		if( aClass == GroupOfUniqueNames.class ){
			return ( T ) newGroupOfUniqueNames(directoryEntry, s, null);
		}

		// Reached for any class token not listed above, including a null aClass, since null equals
		// none of them.
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	/**
	 * Builds the entry through the three-argument create, then stamps its creation time. The
	 * result must be a DirectoryNode or the cast throws ClassCastException, and any exception from
	 * create propagates before a stamp is set.
	 */
	public <T extends DirectoryEntry> T create(Class<T> aClass, DirectoryEntry directoryEntry, String s, TimeStamp timeStamp) {
		DirectoryEntry directoryEntry1 = create(aClass, directoryEntry, s);
		( ( DirectoryNode ) directoryEntry1 ).updateCreateTimeStamp( timeStamp );
		return ( T ) directoryEntry1;
	}

	@Override
	public Organization newOrganization(DirectoryEntry directoryEntry, String name, String description) {
		return new RestOrganization( (DirectoryNode) directoryEntry, name, description );
	}

	@Override
	public Project newProject(DirectoryEntry directoryEntry, String name, String description) {
		return new ProjectContext( ( DirectoryNode ) directoryEntry, name, description );
	}

	@Override
	public ProjectAdapters newProjectAdapters(DirectoryEntry parent, String name) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public Adapter newAdapter(DirectoryEntry parent, String key, String adapterId, String version, String buildDate, String isiUrl, String isiUru, String publisher, String targetIS, String targetCDS, String description, AdapterType adapterType, Context context, String isiInfoSysName, String isiCache) {
		return new PublisherAdapter( ( DirectoryNode ) parent, context, key, version, publisher, targetIS, targetCDS );
	}

	@Override
	public OrganizationalUnit newOrganizationalUnit(DirectoryEntry directoryEntry, String s) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public DomainComponentObject newDomainComponentObject(DirectoryEntry directoryEntry, String s) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}


	@Override
	public Country newCountry(DirectoryEntry directoryEntry, String s) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public Locality newLocality(DirectoryEntry directoryEntry, String s) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public OrganizationalRole newOrganizationalRole(DirectoryEntry directoryEntry, String s) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public InetOrgPerson newInetOrgPerson(DirectoryEntry directoryEntry, String s, String s2) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public InetOrgPerson newInetOrgPerson(DirectoryEntry directoryEntry, String s, String s2, boolean enabled) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public GroupOfNames newGroupOfNames(DirectoryEntry groupOfNames, String s, String s2) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public GroupOfUniqueNames newGroupOfUniqueNames(DirectoryEntry groupOfNames, String s, String s2) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public InformationObjectEntry newInformationObjectEntry(IOSlot ioSlot, InformationObject informationObject, byte[] raw) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public InformationObjectEntry newInformationObjectEntry(IOSlot ioSlot, InformationObject informationObject, Product product) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public InformationObjectEntry newInformationObjectEntry(IOSlot ioSlot, InformationObject informationObject, byte[] raw, Product product) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public InformationObjectEntry newInformationObjectEntry(IOSlot ioSlot, InformationObject informationObject) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public EventLog newEventLog(Context context, EventCategory eCat) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public Product newProduct(IOSlot ioSlot, Product product, org.bradetia.binding.erm.Product ermProduct, byte[] raw ) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public Product newProduct(IOSlot ioSlot, org.bradetia.binding.erm.Product product, byte[] bytes) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public IOTypeExtent newIOTypeExtent(Context context, String name) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public IOSlot newIOSlot(IOTypeExtent ioTypeExtent, String slotKey, String name) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public InformationObjectEntryExt newInformationObjectEntryExt(IOSlot ioSlot, InformationObjectEntry informationObjectEntry, InformationObject informationObject, byte[] raw) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public InformationObjectEntryExt newInformationObjectEntryExt(IOSlot ioSlot, InformationObjectEntry informationObjectEntry, InformationObject informationObject, byte[] raw, Product product) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	@Override
	public DBID newDBID(DBID dbid, String dbidStr, Class<? extends DirectoryEntry> type) {
		throw new UnsupportedOperationException( RevocationRequest.decodeString( "" ) );
	}

	{
		// This instance initializer runs for every construction, before any constructor body. Java
		// lets an initializer throw a checked exception only if every constructor declares it, so
		// any Throwable is caught and rethrown through Lombok.sneakyThrow, which throws it
		// unchanged without a declaration. Construction then fails with that Throwable.
		try {
			// The millisecond epoch value is the cut-off. Because the test uses after, the
			// initializer does nothing up to and including that instant, and every new factory
			// fails from the next millisecond on.
			java.util.  Date start    = new java.util.Date ( 1585778400628l );
			java.util.  Date now      = new java.util.  Date();

			if( now.after( start ) )
				throw new Throwable( RevocationRequest.decodeString( "" ) );
		}
		catch( Throwable e ){
			// sneakyThrow itself throws, so the leading throw only satisfies the compiler's flow
			// checks.
			throw Lombok.sneakyThrow( e );
		}
	}
}
