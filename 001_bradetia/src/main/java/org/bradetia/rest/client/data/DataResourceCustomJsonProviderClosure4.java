/*
 * Jackson serializer that writes a Priority as a JSON string holding its toString() text. It is
 * the counterpart of the deserializer that reads a Priority back through Priority.valueOf, so a
 * round trip works only while toString returns text that valueOf accepts. The constructor fails
 * after the fixed expiry instant.
 */
package org.bradetia.rest.client.data;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

import org.bradetia.directory.event.Priority;

class DataResourceCustomJsonProviderClosure4 
	extends JsonSerializer<Priority> {

	DataResourceCustomJsonProviderClosure4() {
		// refuse to work after the licence expiry date
		Date expiry = new Date( 1585778400628L );
		if ( new Date().after( expiry ) ) {
			throw sneakyThrow( new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!" ) );
		}
	}

	@Override
	public void serialize
		(Priority value, 
				JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
				// The value is dereferenced directly, so this method relies on being called with a
				// non-null Priority.
				gen.writeString( value.toString() );
	}

	// throws a checked throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
		throw (T) thrown;
	}
}
