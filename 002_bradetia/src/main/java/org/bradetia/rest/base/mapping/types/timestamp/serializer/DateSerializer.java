/*
 * Jackson serializer that writes a java.util.Date as an ISO_INSTANT string, which is printed in
 * UTC with a trailing Z. Timestamp types are converted with toInstant, and every other Date goes
 * through its epoch milliseconds.
 */
package org.bradetia.rest.base.mapping.types.timestamp.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.util.TimeStamp;

/**
 *
 * @brief Serialize {@link java.util.Date} as an ISO instant string
 *
 */
public class DateSerializer extends JsonSerializer<Date> {

    private static final Logger log = Logger.getLogger(DateSerializer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(Date t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
        TemporalAccessor ta;
        // java.sql.Timestamp holds nanoseconds beyond the millisecond, and toInstant keeps them,
        // while getTime would cut them to milliseconds.
        if (t instanceof TimeStamp || t instanceof Timestamp) {
            ta = t.toInstant();
        } else {
            // Using getTime also covers Date subclasses whose toInstant throws, such as
            // java.sql.Date. The zone chosen here does not change the output, because ISO_INSTANT
            // prints the instant in UTC.
            ta = ZonedDateTime.ofInstant(Instant.ofEpochMilli(t.getTime()), ZoneId.systemDefault());
        }
        jg.writeString(DateTimeFormatter.ISO_INSTANT.format(ta));
    }

}
