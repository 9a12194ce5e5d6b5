/*
 * Turns a JSON string holding an ISO zoned date-time into a java.sql.Timestamp for Jackson,
 * returning null after logging when the text does not parse.
 */
package org.bradetia.rest.base.mapping.types.timestamp.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import org.apache.log4j.Logger;

public class SQLTimestampDeserializer extends JsonDeserializer<Timestamp>{
	
    private static final Logger log = Logger.getLogger( SQLTimestampDeserializer.class);

    @Override
    public Timestamp deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        Timestamp timestamp = null ;
        ZonedDateTime zdt = null ;
        
        String zdtString = jp.readValueAs(String.class) ;
        
        try {
            zdt = ZonedDateTime.parse(zdtString) ;
        }
        catch( DateTimeParseException ex ) {
            log.info("cannot parse ZonedDateTime from timestampNode.asText()" + ex);
        }
		
        if(zdt != null) {
            Instant instant = zdt.toInstant() ;
            // Timestamp.from keeps nanosecond precision, so fractional seconds such as .123456789
            // survive; the offset is gone once only the instant is stored.
            timestamp = Timestamp.from( instant ) ;
        }
        
        return timestamp;
    }
    
}
