/*
 * Describes a publisher adapter for the directory from fixed values given at construction: host,
 * description, revision, application and application revision, a context, and an optional source
 * id. getRCID and getName return the source id when one was given. Otherwise the constructor
 * fetches an ObjectSet from AdapterAccessPointBase, and the id is read from that set. Organisation
 * and project names are available only when the context is of that kind, and getObjectSet always
 * throws.
 */
package org.bradetia.rest.client.data;

import java.util.Date;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.bradetia.directory.AdapterAccessPointBase;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.Publisher;
import org.bradetia.directory.schema.AdapterType;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Project;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.rest.model.ca.RevocationRequest;

public class RESTClientPublisher implements Publisher {
	
	private final String applicationRevision; 
	private static final Logger logger
	= Logger.getLogger( RESTClientPublisher.class );
	private final String host;
	private final String description;
	private final String srcId;
	private final Context context;
	private final String application;
	private final String revision;
	private final ObjectSet objectSet;

	/**
	 * Constant true, whatever the state of the object.
	 */
	public boolean isRCIDLocked() {
		return true;
	}

	
	/**
	 * Constant false: this publisher never reports itself as polling.
	 */
	public boolean isPolling() {
		return false;
	}

	
	public String getHost() {
		return host;
	}

	
	public String getSrcId() {
		return srcId;
	}

	
	/**
	 * The name is the RCID, so it follows the same source-id-or-object-set rule and can throw
	 * DirectoryException.
	 */
	public String getName() throws DirectoryException {
		return getRCID();
	}

	
	public String getApplication() {
		return application;
	}

	
	public String getContextName() {
		return context.getCommonName();
	}

	
	public String getOrganizationName() {
		// Only an Organization context has an organisation name. A Project or any other context
		// raises IllegalStateException rather than returning null.
		if ( context instanceof Organization ) {
		return getContextName();
		} else {
	    throw new IllegalStateException
	    ( RevocationRequest.decodeString( "") );
		}
	
	}

	
	/**
	 * The ObjectSet kept in the field is not exposed. Callers get UnsupportedOperationException
	 * even when a set was fetched.
	 */
	public ObjectSet getObjectSet() {
		throw new UnsupportedOperationException
		( RevocationRequest.decodeString( "") );
	}

	
	public String getRevision() {
		return revision;
	}

	
	/**
	 * Always null.
	 */
	public String getTarget() throws DirectoryException {
		return null;
	}


	
	public String getApplicationRevision() {
		return applicationRevision;
	}

	
	public String getDescription() {
		return description;
	}

	
	public String getProjectName() {
		// Mirrors getOrganizationName: only a Project context yields a name, and any other context
		// throws IllegalStateException.
		if ( context instanceof Project ) {
		return getContextName();
		} else {
	    throw new IllegalStateException
	    ( RevocationRequest.decodeString( "") );
		}
	}

	public AdapterType getMode() {
		return AdapterType.PUBLISHER;
	}

	
	public String getRCID() throws DirectoryException {
		// When srcId is null, the constructor has already filled objectSet, so the id comes from
		// that set. Otherwise srcId is returned and objectSet is null.
		if ( srcId == null ) {
		return objectSet.getRCID();	
		} else {
			return srcId;
		}
	}

	public RESTClientPublisher
	( String srcId, Context context,
	  String description, String revision,
	  String application, String applicationRevision,
	  String host) {
		this.context = context;
		this.description = description;
		this.revision = revision;
		// application is the only argument checked for null. It is also the first key passed to
		// getObjectSet.
		this.application
		= Objects.requireNonNull
		( application, RevocationRequest.decodeString( "") );
		this.applicationRevision = applicationRevision;
		this.host = host;
		this.srcId = srcId;
		// Only without a srcId does construction call AdapterAccessPointBase, and context must
		// then be non-null because its common name is read.
		if ( srcId == null ) {
			this.objectSet
			= AdapterAccessPointBase.
					getObjectSet
					( application,
			    applicationRevision,
			    context.getCommonName(), host, 
			    AdapterType.PUBLISHER );	
		} else
			this.objectSet = null;
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		// The expiry check runs after the object set lookup, so that lookup still happens when
		// construction then fails.
		if ( new Date().after( expiry ) ) {
			throw sneakyThrow( new Throwable( RevocationRequest.decodeString( "" ) ) );
		}
	}

	// throws a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}

}
