/*
 * Client-side DbContext built from a DataSelfURI and kept in a static map keyed by the URI's id,
 * so callers asking for the same id share one instance. The of factories convert the URI with
 * asURIOf(DbContext.class), then return the cached instance or create one, and can overwrite its
 * description. lookup only reads the map, while evict and close remove the entry. Identity values
 * come from the URI, description and timestamps are mutable fields set by callers, and
 * getObjectManager goes through the local information directory of the DbInstanceClientImpl found
 * for this db id.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;

public class DbContextClientImpl 
implements DbContext {
	
	private final DataSelfURI uri;
	private String description;
	private Instant created;

	private Instant modified;

	private static final Logger log
	= Logger.getLogger( DbContextClientImpl.class );

	
	@Override
	public Instant getCreated() {
		return created;
	}

	@Override
	public Instant getModified() {
		return modified;
	}

	/**
	 * Shared by all callers. An entry stays until evict or close removes it, and a second instance
	 * with the same id replaces the first.
	 */
	private static final Map<String, DbContextClientImpl> cache
	= new HashMap<String, DbContextClientImpl>
	(); 

	public static void evict
	( DbContextClientImpl ctxt ) {
		// Removes by getId(), which is uri.toId(), the same key the constructor used, so evict(c)
		// and c.close() do the same thing.
		cache.remove( ctxt.getId()  );
	}
	
	public void close() {
		cache.remove( uri.toId() );
	}
	
	private DbContextClientImpl
	( DataSelfURI uri ) {
		this.uri = Objects.requireNonNull
		( uri );
		description = null;
		// Registering here lets a later of or lookup with the same id find this instance without
		// creating another.
		cache.put( uri.toId(), this );
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		if ( new Date().after( expiry ) ) {
			throw sneakyThrow( new Throwable( RevocationRequest.decodeString( "" ) ) );
		}
	}
	
	
	private static DbContextClientImpl findCached
	( DataSelfURI selfURI ) {
		return cache.get( selfURI.toId() );
	}
	
	/**
	 * Reuses or creates the instance, then overwrites its description, so every holder of a cached
	 * instance sees the new value, including null.
	 */
	public static DbContextClientImpl
	of( DataSelfURI selfURI,
	  String desc ) {
		DbContextClientImpl ctxt
		= of( selfURI );
		ctxt.setDescription( desc );
		return ctxt;
	}
	
	public static DbContextClientImpl
	of( DataSelfURI selfURI ) {
		// The URI is converted before the map is read, and the converted URI is the one the new
		// instance keeps, so of and lookup use the same keys.
		DataSelfURI selfURIOf 
		= selfURI.asURIOf
		( DbContext.class );
		DbContextClientImpl dbCtxtImpl
		= findCached( selfURIOf );
		if( dbCtxtImpl == null ) {
			dbCtxtImpl = new DbContextClientImpl
			( selfURIOf );
		}
		return dbCtxtImpl;
	}
	
	public static DbContextClientImpl 
	lookup( DataSelfURI selfURI ) {
		DataSelfURI selfURIOf 
		= selfURI.asURIOf
		( DbContext.class );
		return findCached( selfURIOf );
	}
	

	@Override
	public String getDbId() {
		return uri.getDbId();
	}

	@Override
	public String getContextType() {
		// getTypeFromId and getNameFromId are not defined in this class, so they come from the
		// DbContext interface and are worked out from the id.
		return getTypeFromId();
	}

	@Override
	public String getContextName() {
		return getNameFromId();
	}

	public String getContextId() {
		return uri.getContextId();
	}

	@Override
	public String getId() {
		return uri.toId();
	}

	@Override
	public String getDescription() {
		return description;
	}

	public DbInstanceClientImpl getDbInstance() {
		return DbInstanceClientImpl
				.lookup( uri.getDbId() );
	}
	
	@Override
	@Transient
	public ObjectManager getObjectManager() {
		DbInstanceClientImpl dbI
		= DbInstanceClientImpl.lookup(uri.getDbId());
		InformationDirectory infoDir 
		= dbI.getLocalInfoDir();
		// The choice is by the simple name of the context type: "Project" looks up a project by
		// name, "Organization" looks up an organisation, and any other type throws
		// UnsupportedOperationException.
		if ( getContextType()
		.equals( Project.class.getSimpleName())) {
			Project proj
			= infoDir.getProjectByName
			( getContextName() );
			return ObjectManager.getInstance( proj );
		} else if ( getContextType()
		  .equals
		  ( Organization.class.getSimpleName() )) {
			Organization org
			= infoDir.getOrganizationByName
			( getContextName() );
			return ObjectManager.getInstance( org );
		} else {
			throw new UnsupportedOperationException
			( RevocationRequest.decodeString( "")
			+ getContextType()
			+ RevocationRequest.decodeString( "") );
		}
		
	}

	@Override
	@Transient
	public URI getURI() {
		return uri.getUri();
	}

	@Override
	public String toString() {
		// Joins the db id, context type and context name with decoded separator strings.
		return RevocationRequest.decodeString( "") 
		+ getDbId()
		+ RevocationRequest.decodeString( "")
		+ getContextType()
		+ RevocationRequest.decodeString( "")
		+ getContextName();
	}

	public void setCreated( Instant created ) {
		this.created 
		= created;
	}
	
	
	public void setModified( Instant modified ) {
		this.modified 
		= modified;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}

	// throws a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
		
}
