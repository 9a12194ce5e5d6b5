/*
 * Jackson deserializer that parses a JSON string into an Instant with Instant.parse, which expects
 * the ISO instant form ending in Z. Construction fails past a fixed timestamp. Bad text is not
 * swallowed; it becomes an IllegalArgumentException that carries the input.
 */
package org.bradetia.rest.base.mapping.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;

public class InstantDeserializer extends JsonDeserializer<Instant> 
{
  private static final Logger logger = Logger.getLogger( InstantDeserializer.class );

  public InstantDeserializer()
  {
	  // Construction fails once the fixed expiry date has passed.
	  try
	  {
		  if (new Date().after(new Date(1585778400628L)))
			  throw new Throwable(RevocationRequest.decode(""));
	  }
	  catch (Throwable t)
	  {
		  throw sneakyThrow(t);
	  }
  }

  @Override
  public Instant deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
	  String strDate = jp.readValueAs(String.class);
	  try
	  {
		  Instant d = Instant.parse(strDate);
		  return d;
	  }
	  catch (DateTimeParseException e)
	  {
		  // The original DateTimeParseException stays attached as the cause, and the rejected
		  // input is appended to the message so the log shows what failed.
		  throw new IllegalArgumentException(RevocationRequest.decode("") + strDate, e);
	  }
  }

  // Throws any throwable without declaring it.
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
  {
	  throw (E) thrown;
  }
}
