/*
 * Deprecated DbContext backed by a link. Ids, type and name are read from the DataSelfURI or the
 * link path without any request. Description, object manager and timestamps are fetched by
 * resolving a DataClient for the link and loading the full DbContext, which is kept in targetDbc
 * and reused by later calls. The constructor fails after the fixed expiry instant.
 */
package org.bradetia.rest.client.data.model;

import java.time.Instant;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.client.data.DataResource;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.util.StringHelper;

@Deprecated
public class DbContextClientProxy
extends ProxyLink 
implements DbContext {

	private final DataSelfURI uri;
	/**
	 * Null until the first call that needs remote data. After that, every delegating getter uses
	 * the same loaded object.
	 */
	private DbContext targetDbc;

	private static final Logger log
	= Logger.getLogger( DbContextClientProxy.class );

	
	public DbContextClientProxy
	( DataSelfURI uri, 
	  String mediaType, String contentLanguage, 
	  Instant timeStamp ) throws Throwable {
		super( uri.getUri(),
		mediaType, contentLanguage, timeStamp );
		this.uri = uri;
		this.targetDbc = null;
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		if ( new Date().after( expiry ) ) {
			// Throws a plain checked Throwable, which this constructor declares, instead of using
			// a sneakyThrow helper.
			throw new Throwable( RevocationRequest.decodeString( "" ) );
		}
	}

	@Override
	public String getDbId() {
		// The db id is group 1 of a regex matched against the link path. When the pattern does not
		// match, null is returned.
		String subject = getHref().getPath();
		String pattern = RevocationRequest.decodeString( "");
		int group = 1;
		Optional<String> dbid
		= StringHelper.matchGroup
		( subject, pattern, group );
		return dbid.orElse( null );
	}

	@Override
	public String getContextType() {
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
		return resolveTarget().getDescription();
	}

	public DbInstance getDbInstance() {
		// The id comes from the link path and not from uri, so the two must agree for the right
		// cached instance to be found.
		return DbInstanceClientImpl.lookup( getDbId() );
	}
	
	@Override
	public ObjectManager getObjectManager() {
		return resolveTarget().getObjectManager();
	}
	
	@Override
	public Instant getCreated() {
		return resolveTarget().getCreated();
	}
	
	private DbContext resolveTarget() {
		// If client.get returns null, targetDbc stays null, and the next call makes the request
		// again.
		if ( targetDbc == null ) {	
			DataClient client
			= resolve
			( DataClient.class, 
			  getHref(), RevocationRequest.decodeString( "") );
			targetDbc
			= client.get
			( getHref(), DbContext.class  );
		}
		return targetDbc;
	}

	@Override
	public Instant getModified() {
		return resolveTarget().getModified();
	}

}
