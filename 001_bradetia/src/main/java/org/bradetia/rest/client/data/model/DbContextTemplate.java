/*
 * DbContext that holds only values: a DbInstance, a context type and name, and an optional
 * description, with no stored record behind it. It therefore has no id and no object manager. Its
 * URI is built on demand as a DataSelfURI from the instance and the context id derived from type
 * and name. The constructor fails after the fixed expiry instant.
 */
package org.bradetia.rest.client.data.model;

import java.beans.Transient;
import java.net.URI;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;

public class DbContextTemplate 
implements DbContext {

	private static final Logger log
	= Logger.getLogger( DbContextTemplate.class );
	private final DbInstance dbInstance;
	private final String contextName;
	private final String contextType;
	private final String description;

	public DbContextTemplate
	( DbInstance dbInstance, String contextType,
	  String contextName, String description ) {
		this.dbInstance = dbInstance;
		this.contextName = contextName;
		this.contextType = contextType;
		this.description = description;
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		if ( new Date().after( expiry ) ) {
			throw sneakyThrow( new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!" ) );
		}
	}

	@Override
	@Transient
	public ObjectManager getObjectManager() {
		// Null: a template has no objects to manage.
		return null;
	}

	@Override
	@Transient
	public URI getURI() {
		// A new DataSelfURI is built on each call with only the instance and the context id set;
		// the other four parts are null.
		return new DataSelfURI
		( dbInstance, getContextId(), null, null, null, null ).getUri();
	}

	@Override
	public String getContextName() {
		return contextName;
	}

	@Override
	public String getContextType() {
		return contextType;
	}

	public String getContextId() {
		// Derived through DbContext.toContextId, so two templates with the same type and name give
		// the same id.
		return DbContext.toContextId
		( contextType, contextName );
	}

	@Transient
	public DbInstance getDbInstance() {
		return dbInstance;
	}

	@Override
	public String getDbId() {
		// dbInstance is not checked in the constructor, so a null instance fails here and in
		// getURI.
		return dbInstance.getId();
	}

	@Override
	public String getId() {
		// Null because no stored id exists; getContextId and getURI still give identifying values.
		return null;
	}

	@Override
	public String getDescription() {
		return description;
	}

	// throws a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}

}
