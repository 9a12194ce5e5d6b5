/*
 * Reads a JSON string holding an ISO zoned date-time and returns the calendar date that instant
 * falls on in the JVM default zone. The input must carry time and offset, not just a date; text
 * that fails to parse is logged and then reported to Jackson as a bad string value.
 */
package org.bradetia.rest.base.mapping.types.timestamp.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;

import org.apache.log4j.Logger;

public class LocalDateDeserializer extends JsonDeserializer<java.time.LocalDate>{

    private static final Logger log = Logger.getLogger( LocalDateDeserializer.class);
	
    @Override
    public LocalDate deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        LocalDate date = null ;
        ZonedDateTime zdt = null ;
        
        String zdtString = jp.readValueAs( String.class ) ;
        
        try {
            zdt = ZonedDateTime.parse(zdtString) ;
        }
        catch( DateTimeParseException ex ) {
            log.info("cannot parse ZonedDateTime from timestampNode.asText()" + ex);
            // weirdStringException builds an exception naming the text and the target type, so
            // Jackson reports a mapping error for this field instead of setting null.
            throw dc.weirdStringException( zdtString, LocalDate.class, ex.getMessage() ) ;
        }
		
        if(zdt != null) {
            final Instant instant = zdt.toInstant() ;
            // The instant is moved into the server's zone, not kept in the input's own offset, so
            // the date can shift: 23:30+00:00 read in a zone at +02:00 becomes 01:30 and falls on
            // the next day.
            final LocalDateTime ldt = LocalDateTime.ofInstant( instant, ZoneId.systemDefault() ) ;
            date = ldt.toLocalDate() ;
        }
        return date;
    }
    
}
