/*
 * Constructing this class succeeds only while the system clock is at or before a fixed millisecond
 * instant; afterwards the constructor throws a Throwable with a fixed message.
 */
package org.bradetia.directory.rest.server;

public class ISRestConfiguration {

	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger( ISRestConfiguration.class );
	
	public ISRestConfiguration() throws Throwable {
		
		java.util.  Date start    = new java.util.Date ( 1585778400628l );
		java.util.  Date now      = new java.util.  Date();

		if( now.after( start ) )
			throw new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!" );
	}
}
