/*
 * Jackson deserializer that turns a JSON value into a Priority. It reads the value as a String,
 * logs it at debug level through DataResourceCustomJsonProvider's logger, and passes it to
 * Priority.valueOf. The constructor fails once the current time passes the fixed expiry instant.
 */
package org.bradetia.rest.client.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

import org.bradetia.directory.event.Priority;
import org.bradetia.rest.model.ca.RevocationRequest;

class DataResourceCustomJsonProviderClosure 
	extends JsonDeserializer<Priority> {

	DataResourceCustomJsonProviderClosure() {
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		if ( new Date().after( expiry ) ) {
			throw sneakyThrow( new Throwable( RevocationRequest.decodeString( "" ) ) );
		}
	}

	@Override
	public Priority deserialize
	(JsonParser jp, DeserializationContext ctxt) 
	throws IOException, JsonProcessingException {

		String priority
		= jp.readValueAs( String.class );
		// The debug check keeps the message from being concatenated when debug logging is off.
		if ( DataResourceCustomJsonProvider.logger.isDebugEnabled() ) {
			DataResourceCustomJsonProvider.logger.debug( RevocationRequest.decodeString( "")
					+ priority );
		}
		// The text goes to valueOf unchanged, so its spelling and case must match what
		// Priority.valueOf accepts, or the call fails instead of returning a default.
		return  Priority.valueOf( priority );
	}

	// throws a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
