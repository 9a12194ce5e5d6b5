/*
 * Jackson serializer that turns a Temporal into an ISO_INSTANT string in UTC with a trailing Z.
 * Local types that lack a zone or a date are first anchored in the JVM default zone so that they
 * become an instant. Other types are formatted unchanged.
 */
package org.bradetia.rest.base.mapping.types.timestamp.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;

import org.apache.log4j.Logger;

/**
 *
 * @brief Serialize {@link java.time.temporal.Temporal}
 *
 */
public class TemporalSerializer extends JsonSerializer<Temporal> {

    private static final Logger log = Logger.getLogger(TemporalSerializer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(Temporal t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
        Temporal convertedT;
        if (t instanceof LocalDate) {
            // A date becomes midnight in the default zone. For example, on a host at +01:00 it is
            // written as 23:00Z of the previous day.
            convertedT = ZonedDateTime.of((LocalDate) t, LocalTime.of(0, 0), ZoneId.systemDefault());
        } else if (t instanceof LocalTime) {
            // A bare time is placed on today's date, so the same LocalTime produces different
            // output on different days.
            LocalDateTime ldt = LocalDateTime.of(LocalDate.now(), (LocalTime) t);
            convertedT = ZonedDateTime.of(ldt, ZoneId.systemDefault());
        } else if (t instanceof LocalDateTime) {
            convertedT = ZonedDateTime.of((LocalDateTime) t, ZoneId.systemDefault());
        } else if (t instanceof Instant) {
            // The UTC zone only wraps the instant; ISO_INSTANT would print the same text for the
            // bare Instant.
            convertedT = ZonedDateTime.ofInstant((Instant) t, ZoneId.of("UTC"));
        } else {
            // Remaining types must carry an instant, as ZonedDateTime or OffsetDateTime do;
            // otherwise format throws DateTimeException.
            convertedT = t;
        }
        jg.writeString(DateTimeFormatter.ISO_INSTANT.format(convertedT));
    }

}
