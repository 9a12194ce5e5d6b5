package org.bradetia.rest.client.data;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Resource;

public class DataResource extends Resource {
	
	private static final Logger logger
    = Logger.getLogger( DataResource.class );

	public DataResource() {
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		if ( new Date().after( expiry ) ) {
			throw sneakyThrow( new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!" ) );
		}
	}

	// throws a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
