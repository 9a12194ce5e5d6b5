/*
 * Reads a JSON string straight into a ZonedDateTime for Jackson, keeping the offset and any
 * bracketed region id as written, and returns null after logging when the text does not parse.
 */
package org.bradetia.rest.base.mapping.types.timestamp.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import org.apache.log4j.Logger;

public class ZonedDateTimeDeserializer extends JsonDeserializer<ZonedDateTime>{

    private static final Logger log = Logger.getLogger( ZonedDateTimeDeserializer.class);

    @Override
    public ZonedDateTime deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        ZonedDateTime zdt = null ;
        String zdtString = jp.readValueAs(String.class) ;
        try {
            // Input must include date, time and offset, optionally followed by a region id in
            // brackets; a local date-time with no offset fails and gives null.
            zdt = ZonedDateTime.parse(zdtString) ;
        }
        catch( DateTimeParseException ex ) {
            log.info("cannot parse ZonedDateTime from timestampNode.asText()" + ex);
        }
        return zdt ;
    }
    
}
