/*
 * Jackson serializer that writes a Duration as its ISO-8601 toString text. For example, a duration
 * of 90 seconds is written as PT1M30S and one of 36 hours as PT36H.
 */
package org.bradetia.rest.base.mapping.types.timestamp.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Duration;

import org.apache.log4j.Logger;

/**
 *
 * @brief serialize {@link java.time.Duration}
 *
 */
public class DurationSerializer extends JsonSerializer<Duration> {

    private static final Logger log = Logger.getLogger(DurationSerializer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(Duration value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
        gen.writeString(value.toString());
    }

}
