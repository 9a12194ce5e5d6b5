/*
 * Jackson serializer that writes a Calendar as a JSON string. It takes the calendar's instant,
 * re-expresses it in the JVM default time zone and formats it with ISO_OFFSET_DATE_TIME, so the
 * offset shown depends on the host and not on the calendar's own zone.
 */
package org.bradetia.rest.base.mapping.types.timestamp.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 *
 * @brief Serialize {@link java.util.Calendar} as an ISO offset date-time string in the system time zone
 *
 */
public class CalendarSerializer extends JsonSerializer<Calendar> {

    private static final Logger log = Logger.getLogger(CalendarSerializer.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void serialize(Calendar t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
        Instant instant = t.toInstant();
        // The calendar's own zone is dropped here. For example, 12:00 UTC on a host in a +02:00
        // zone is written as 14:00 with offset +02:00, which is the same instant.
        ZonedDateTime zdt = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
        jg.writeString(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(zdt));
    }

}
