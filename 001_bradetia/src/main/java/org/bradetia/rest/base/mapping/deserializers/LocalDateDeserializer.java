/*
 * Jackson deserializer that reads a JSON string as an ISO zoned date-time and reduces it to a
 * LocalDate in the JVM's default zone. Construction fails past a fixed timestamp. Unparseable text
 * is logged at info level and returns null.
 */
package org.bradetia.rest.base.mapping.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;

public class LocalDateDeserializer extends JsonDeserializer<LocalDate> {
  private static final Logger logger = Logger.getLogger( LocalDateDeserializer.class );

  public LocalDateDeserializer() {
    // Construction fails once the fixed expiry date has passed.
    try {
        if (new Date().after(new Date(1585778400628L)))
        	throw new Throwable(RevocationRequest.decode(""));
    } catch (Throwable t) {
    	throw sneakyThrow(t);
    }
  }

  @Override
  public LocalDate deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    String value = jp.readValueAs(String.class);
    ZonedDateTime tmp = null;
    try {
        tmp = ZonedDateTime.parse(value);
    } catch (DateTimeParseException e) {
    	// The failure is only logged; the method goes on and returns null because tmp is still
    	// unset.
    	logger.info(RevocationRequest.decode("")+e);
    }
    LocalDate ld = null;
    if (tmp != null)
    	ld = LocalDateTime.ofInstant(tmp.toInstant(), ZoneId.systemDefault()).toLocalDate();
    return ld;
  }

  // Throws any throwable without declaring it.
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    throw (E) thrown;
  }
}
