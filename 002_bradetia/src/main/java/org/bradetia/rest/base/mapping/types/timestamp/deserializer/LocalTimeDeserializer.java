/*
 * Reads a JSON string holding an ISO zoned date-time and keeps only its time of day as seen in the
 * JVM default zone, returning null after logging when the text does not parse.
 */
package org.bradetia.rest.base.mapping.types.timestamp.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import org.apache.log4j.Logger;

public class LocalTimeDeserializer extends JsonDeserializer<LocalTime> {
	
    private static final Logger log = Logger.getLogger( LocalTimeDeserializer.class);
	
    @Override
    public LocalTime deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        LocalTime time = null ;
        ZonedDateTime zdt = null ;
        
        // The string must be a full date-time with offset; a bare time such as 10:15 does not
        // parse with ZonedDateTime.parse and ends in null.
        String zdtString = jp.readValueAs(String.class) ;
        
        try {
            zdt = ZonedDateTime.parse(zdtString) ;
        }
        catch( DateTimeParseException ex ) {
            log.info("cannot parse ZonedDateTime from timestampNode.asText()" + ex);
        }
		
        if(zdt != null) {
            final Instant instant = zdt.toInstant() ;
            // Conversion goes through the instant, so the time follows the server zone:
            // 23:30+00:00 on a server at +02:00 yields 01:30, and the change of day is simply
            // dropped.
            final LocalDateTime ldt = LocalDateTime.ofInstant( instant, ZoneId.systemDefault() ) ;
            time = ldt.toLocalTime() ;
        }
        return time;
    }
    
}
