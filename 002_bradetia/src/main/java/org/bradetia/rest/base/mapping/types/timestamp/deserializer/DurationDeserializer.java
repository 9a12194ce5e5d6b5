/*
 * Reads a JSON string as an ISO-8601 duration for Jackson; bad text is not caught, so
 * DateTimeParseException reaches the caller.
 */
package org.bradetia.rest.base.mapping.types.timestamp.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Duration;

import org.apache.log4j.Logger;

public class DurationDeserializer extends JsonDeserializer<Duration> {
	
    private static final Logger log = Logger.getLogger(DurationDeserializer.class);
	
    @Override
    public Duration deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        String durationValueStr = p.readValueAs(String.class) ;
        // For example PT1H30M parses to 90 minutes, and P2D to 48 hours.
        return Duration.parse(durationValueStr) ;
    }
}
