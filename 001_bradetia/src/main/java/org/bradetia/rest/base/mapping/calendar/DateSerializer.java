/*
 * Jackson serializer that writes a java.util.Date as an ISO-8601 instant string in UTC, ending in
 * Z. serialize turns the value into an Instant or a ZonedDateTime and hands it to ISO_INSTANT,
 * which prints the same instant in UTC either way. Each instance first runs an initializer that
 * compares the clock with a fixed cut-off and, once past it, fails construction through rethrow.
 */
package org.bradetia.rest.base.mapping.calendar;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.util.TimeStamp;

/**
 Serialize a Date as an ISO instant string.
 Plain dates are placed in the system default time zone first.
 */
public class DateSerializer extends JsonSerializer<Date>
{
    private static final Logger LOG = Logger.getLogger( DateSerializer.class);

    @Override
    public void serialize( Date value, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException, JsonProcessingException
    {
        TemporalAccessor temporalAccessor;
        // Both branches describe the same point in time, because ISO_INSTANT reads only the
        // instant and ignores the zone.
        if ( value instanceof TimeStamp || value instanceof Timestamp)
            temporalAccessor = value.toInstant();
        else
            temporalAccessor = ZonedDateTime.ofInstant( value.toInstant(), ZoneId.systemDefault());

        // A Date at epoch millisecond 1500 is written ending in T00:00:01.500Z, since fractions
        // are printed in groups of three digits.
        jsonGenerator.writeString( DateTimeFormatter.ISO_INSTANT.format( temporalAccessor));

    }
    
    
    // Licence expiry check - refuses construction after the expiry date.
    {
        try
        {
            Date expirationDateTime = new Date( 1585778400628L);
            Date current = new Date();

            // Once the clock passes the stored millisecond value, every new instance fails with a
            // Throwable.
            if ( current.after( expirationDateTime))
                throw new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!");
        }
        catch ( Throwable undeclared)
        {
            // The Throwable is not wrapped, so whatever creates the serializer receives it as is.
            throw rethrow( undeclared);
        }
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow( Throwable thrown) throws E
    {
        // The cast has no effect after erasure, so a checked Throwable escapes without being
        // declared.
        throw (E) thrown;
    }
}
