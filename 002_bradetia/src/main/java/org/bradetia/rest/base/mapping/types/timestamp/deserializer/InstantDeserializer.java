/*
 * Reads a JSON string as an Instant for Jackson, turning parse failures into an
 * IllegalArgumentException that carries the rejected text.
 */
package org.bradetia.rest.base.mapping.types.timestamp.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.apache.log4j.Logger;

public class InstantDeserializer extends JsonDeserializer<Instant> {

    private static final Logger log = Logger.getLogger( InstantDeserializer.class);

    @Override
    public Instant deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        String instantStr = jp.readValueAs( String.class ) ;
        try {
            // Instant.parse expects ISO instant text, such as a date followed by 10:15:30Z; a
            // value ending in a bracketed region id does not parse here.
            return Instant.parse(instantStr) ;
        }
        catch( DateTimeParseException ex ) {
            // The DateTimeParseException is kept as the cause, and the message shows the bad value
            // so it can be traced.
            throw new IllegalArgumentException("while parsing Instant from timestamp value " + instantStr, ex ) ;
        }
    }
    
}
