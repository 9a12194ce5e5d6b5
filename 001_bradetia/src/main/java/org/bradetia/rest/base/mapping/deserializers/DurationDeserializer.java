/*
 * Jackson deserializer that parses a JSON string in ISO-8601 duration form into a
 * java.time.Duration; for example, PT1H30M gives ninety minutes. Unlike the date deserializers
 * beside it, it does not catch parse failures. Its constructor fails past a fixed timestamp.
 */
package org.bradetia.rest.base.mapping.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;

import org.apache.log4j.Logger;

public class DurationDeserializer extends JsonDeserializer<Duration> 
{
  private static final Logger logger = Logger.getLogger( DurationDeserializer.class );

  public DurationDeserializer()
  {
	  // Construction fails once the fixed expiry date has passed.
	  try
	  {
		  if (new Date().after(new Date(1585778400628L)))
			  throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
	  }
	  catch (Throwable t)
	  {
		  throw sneakyThrow(t);
	  }
  }

  @Override
  public Duration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException 
  {	
	  String date = jp.readValueAs(String.class);
	  // Text that is not in ISO duration form, such as 90m, throws DateTimeParseException straight
	  // out of deserialize; nothing here turns it into null.
	  Duration d = Duration.parse(date);
	  return d;
  }

  // Throws any throwable without declaring it.
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
  {
	  throw (E) thrown;
  }
}
