/*
 * Turns a JSON string holding an ISO zoned date-time into a Calendar for Jackson; text that does
 * not parse is logged and yields null instead of an error.
 */
package org.bradetia.rest.base.mapping.types.timestamp.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class CalendarDeserializer extends JsonDeserializer<Calendar>{

    private static final Logger log = Logger.getLogger(CalendarDeserializer.class);

    @Override
    public Calendar deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        Calendar calendar = null ;
        ZonedDateTime zdt = null ;
        
        // The value must carry date, time and offset, optionally followed by a bracketed region
        // id, or the parse below fails.
        String zdtString = jp.readValueAs(String.class) ;
        
        try {
            zdt = ZonedDateTime.parse(zdtString) ;
        }
        catch( DateTimeParseException ex ) {
            log.info("cannot parse ZonedDateTime from timestampNode.asText()" + ex);
        }
		
        if(zdt != null) {
            // GregorianCalendar.from keeps the parsed zone as well as the instant, so fields read
            // from the calendar match the input text rather than the server zone.
            calendar = GregorianCalendar.from( zdt ) ;
        }
        return calendar;
    }
    
}
