/*
 * Turns a JSON string holding an ISO zoned date-time into the application's TimeStamp type by way
 * of a java.util.Date, returning null when the text does not parse.
 */
package org.bradetia.rest.base.mapping.types.timestamp.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.util.TimeStamp;

public class TimeStampDeserializer extends JsonDeserializer<TimeStamp>{
	
    private static final Logger log = Logger.getLogger( TimeStampDeserializer.class);

    @Override
    public TimeStamp deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        TimeStamp timeStamp = null ;
        ZonedDateTime zdt = null ;
        
        String zdtString = jp.readValueAs( String.class ) ;
        
        try {
            zdt = ZonedDateTime.parse(zdtString) ;
        }
        catch( DateTimeParseException ex ) {
            // Logs at error level and passes the exception itself rather than concatenating it, so
            // the stack trace is recorded; the method still goes on with zdt null.
            log.error("cannot parse ZonedDateTime from timestampNode.asText()", ex);
        }
		
        if(zdt != null) {
            Instant instant = zdt.toInstant() ;
            // Date.from carries only milliseconds, so sub-millisecond digits are lost before the
            // value reaches TimeStamp.
            timeStamp = new TimeStamp( Date.from( instant ) ) ;
        }
        return timeStamp;
    }
    
}
