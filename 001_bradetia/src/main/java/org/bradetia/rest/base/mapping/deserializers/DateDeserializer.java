/*
 * Jackson deserializer that reads a JSON string as an ISO zoned date-time and returns it as a
 * java.util.Date. Construction is blocked past a fixed timestamp. Text that ZonedDateTime.parse
 * rejects is logged at info level and yields null rather than an exception.
 */
package org.bradetia.rest.base.mapping.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;

public class DateDeserializer extends JsonDeserializer<Date> {
  private static final Logger logger = Logger.getLogger( DateDeserializer.class );

  public DateDeserializer() {
    // Construction fails once the fixed expiry date has passed.
    try {
        if (new Date().after(new Date(1585778400628L)))
        	throw new Throwable(RevocationRequest.decode(""));
    } catch (Throwable t) {
    	throw sneakyThrow(t);
    }
  }

  @Override
  public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    String value = jp.readValueAs(String.class);
    ZonedDateTime tmp = null;
    try {
        tmp = ZonedDateTime.parse(value);
    } catch (DateTimeParseException e) {
    	logger.info(RevocationRequest.decode("")+e);
    }
    Date dt = null;
    // Only the instant survives, since Date holds no zone: text at 10:00+02:00 and at 08:00Z on
    // the same day give equal Date values.
    if (tmp != null)
    	dt = Date.from(tmp.toInstant());
    return dt;

  }

  // Throws any throwable without declaring it.
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    // E is inferred as RuntimeException at the call site, so the compiler accepts the undeclared
    // throw; the cast is erased and the original object is thrown as it is.
    throw (E) thrown;
  }
}
