/*
 * Jackson serializer that writes java.time values as UTC instant strings. serialize first anchors
 * local types to the system default zone, turning LocalDate, LocalTime and LocalDateTime into a
 * ZonedDateTime. An Instant is placed in a zone named by RevocationRequest.A, and the result is
 * printed with ISO_INSTANT. Any other Temporal passes through unchanged and formats only if it
 * carries an instant, as OffsetDateTime does. Construction is gated by the same clock cut-off
 * check.
 */
package org.bradetia.rest.base.mapping.calendar;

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
import java.util.Date;

import org.bradetia.rest.model.ca.RevocationRequest;

/**
 Serialize a Temporal (LocalDate, LocalTime, LocalDateTime or Instant) as an ISO instant string.
 Local values are placed in the system default time zone first.
 */
public class TemporalSerializer extends JsonSerializer<Temporal>
{


    private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger( TemporalSerializer.class);

    // Licence expiry check - refuses construction after the expiry date.
    {
        try
        {
            Date expirationDateTime = new Date( 1585778400628L);
            Date current = new Date();

            // Past the stored millisecond value, construction fails with a Throwable whose message
            // comes from RevocationRequest.A.
            if (current.after( expirationDateTime))
                throw new Throwable( RevocationRequest.A(""));
        }
        catch ( Throwable undeclared)
        {
            throw rethrow( undeclared);
        }
    }


    @Override
    public void serialize( Temporal value, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException, JsonProcessingException
    {
        Temporal t = value;
        // A LocalDate is taken at midnight in the system zone, so in a zone at UTC+2 it prints as
        // 22:00Z on the previous day.
        if (value instanceof LocalDate)
            t = ZonedDateTime.of( (LocalDate) value, LocalTime.of( 0, 0), ZoneId.systemDefault());
        else if (value instanceof LocalTime)
        {
            LocalTime localTime = (LocalTime) value;
            // A LocalTime has no date, so the output depends on the day the call runs, taken from
            // the system clock and zone.
            LocalDateTime localDateTime = LocalDateTime.of( LocalDate.now(), localTime);

            // In a zone at UTC+2, a local time of 10:00 prints as 08:00:00Z.
            t = ZonedDateTime.of( localDateTime, ZoneId.systemDefault());
        }
        else if ( value instanceof LocalDateTime)
            t = ZonedDateTime.of( (LocalDateTime) value, ZoneId.systemDefault());
        else if ( value instanceof Instant)
        {
            Instant instant = (Instant) value;
            // Whatever the zone, ISO_INSTANT prints the same instant, so only a failure from
            // ZoneId.of could change the result here.
            t = ZonedDateTime.ofInstant( instant, ZoneId.of( RevocationRequest.A("")));
        }

        // Temporals without an instant, such as YearMonth, make this format call throw rather than
        // write a value.
        jsonGenerator.writeString( DateTimeFormatter.ISO_INSTANT.format( t));
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow( Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
