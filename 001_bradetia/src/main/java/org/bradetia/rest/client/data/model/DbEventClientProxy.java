/*
 * DbEvent backed by a link. A few values come straight from the link: the POID and state name from
 * the id, the event type from a long enough path, and the timestamp from the link itself. Every
 * other getter delegates to a full DbEvent fetched once through a DataClient resolved for the link
 * and then kept in targetDbEv. The constructor fails after the fixed expiry instant.
 */
package org.bradetia.rest.client.data.model;

import java.net.URI;
import java.security.Principal;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.client.data.DataResource;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.util.DateHelper;
import org.bradetia.util.TimeStamp;

public class DbEventClientProxy
extends ProxyLink
implements DbEvent {

	/**
	 * Null until the first delegating call, then reused by every later one.
	 */
	private DbEvent targetDbEv;

	/**
	 * Fixed serial version id: changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID 
	= 100120190128095501l;
	private static final Logger log
	= Logger.getLogger( DbEventClientProxy.class );


	public DbEventClientProxy
	( URI uri, String rel, String mediaType, 
	  Instant timestamp ) throws Throwable {
		super(uri, rel, mediaType, timestamp);
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		if ( new Date().after( expiry ) ) {
			throw new Throwable( RevocationRequest.decodeString( "" ) );
		}
	}

	@Override
	public POID getPOID() {
		// A new POID is built from getId() on each call, and getStateName reads its name, so
		// neither needs a fetch.
		return new POID( getId() );
	}

	@Override
	public String getEventType() {
		String[] path
		= getHref().getPath()
		.split( RevocationRequest.decodeString( "" ) );
		// A path with more than ten segments yields the ninth (index 8) without a fetch; for
		// example, 12 segments give path[8]. Shorter paths fall back to the fetched event.
		if ( path.length > 10 ) {
			return path[8];
		} else {
			return resolveTarget().getEventType();
		}
	}

	@Override
	public Principal getInitiator() {
		return resolveTarget().getInitiator();
	}

	@Override
	public Set<String> getTargets() {
		return resolveTarget().getTargets();
	}

	@Override
	public Map<String, Object> getStateValues() {
		return resolveTarget().getStateValues();
	}

	@Override
	public Instant getCreated() {
		return resolveTarget().getCreated();
	}

	@Override
	public Instant getModified() {
		return resolveTarget().getModified();
	}

	@Override
	public String getStateName() {
		return getPOID().getName();
	}

	@Override
	public String getDigest() {
		return resolveTarget().getDigest();
	}

	@Override
	public State getState() {
		return resolveTarget().getState();
	}

	@Override
	public DbEventLog getDbEventLog() {
		return resolveTarget().getDbEventLog();
	}

	@Override
	public Priority getPriority() {
		return resolveTarget().getPriority();
	}

	@Override
	public EventCategory getCategory() {
		return resolveTarget().getCategory();
	}

	@Override
	public TimeStamp getTimeStamp() {
		// Uses the link's own timestamp, the one passed at construction, converted by DateHelper,
		// and not the fetched event's.
		return DateHelper.toTimeStamp
		( getTimestamp() );
	}
	
	private DbEvent resolveTarget() {
		// If client.get returns null, targetDbEv stays null, and the next delegating call requests
		// the event again.
		if ( targetDbEv == null ) {
		DataClient client
		= resolve
		( DataClient.class, 
		  getHref(), RevocationRequest.decodeString( "" ) );
		targetDbEv
		= client.get
		( getHref(), DbEvent.class  );
		}
		return targetDbEv;

	}

}
