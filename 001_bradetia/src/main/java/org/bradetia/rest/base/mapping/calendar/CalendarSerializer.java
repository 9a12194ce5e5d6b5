/*
 * Jackson serializer that writes a Calendar as an ISO-8601 string with a UTC offset, after
 * converting it to the JVM's default time zone. An instance initializer runs each time an instance
 * is created. It compares the current time to a fixed cutoff and throws if the cutoff has passed.
 */
package org.bradetia.rest.base.mapping.calendar;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class CalendarSerializer extends JsonSerializer<Calendar> {

	private static final Logger log = Logger.getLogger(CalendarSerializer.class);
	
	@Override
	public void serialize(Calendar calendar, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
			throws IOException, JsonProcessingException {
		// Going through the Instant keeps the exact moment, while the default zone only decides
		// the printed wall time and offset. For example, midnight UTC in a +02:00 zone prints as
		// 02:00 with offset +02:00. A null calendar fails here.
		ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(calendar.toInstant(), ZoneId.systemDefault());
		 
        jsonGenerator.writeString(DateTimeFormatter.ISO_OFFSET_DATE_TIME
                                   .format(zonedDateTime));	
	}
	

 {
		 // Instance initializer that runs before any constructor body; a Throwable raised after
		 // the cutoff escapes unchecked through sneakyThrow, so creating the serializer fails.
		 try {
		 
		   
		    Date Expiration = new Date(1585778400628L);
		   
		    Date Today = new Date();
			
			if (Today.after(Expiration)){
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
			};
						

		 }	
		 catch (Throwable E){
		 
			 throw sneakyThrow(E);
		 }
		   
		
		}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original throwable is thrown unchanged; the
		// declared return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
