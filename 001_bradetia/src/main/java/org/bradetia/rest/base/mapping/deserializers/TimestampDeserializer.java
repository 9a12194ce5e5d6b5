/*
 * Jackson deserializer that parses a JSON string with ZonedDateTime.parse and returns a
 * java.sql.Timestamp for the same instant. A parse failure is logged at info level, with the
 * exception text appended to the message and no stack trace, and yields null. Construction runs
 * the shared clock cut-off check, whose Throwable escapes through rethrow.
 */
package org.bradetia.rest.base.mapping.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.bradetia.rest.model.ca.RevocationRequest;

/**
 * JSON deserializer reading a zoned date time into a Timestamp; unparsable input yields null.
 * <p>
 *
 * @see ZonedDateTime#parse(CharSequence)
 */
public class TimestampDeserializer extends JsonDeserializer<Timestamp>
{
    private final static org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger( TimestampDeserializer.class);


    /*
    Licence expiry check - refuses construction after the expiry date.
    ========================================================================
     */
    {
        try
        {
            Date expirationDateTime = new Date( 1585778400628L);
            Date current = new Date();

            // After the stored millisecond value, every instance creation throws.
            if ( current.after( expirationDateTime))
                throw new Throwable( RevocationRequest.A(""));
        }
        catch ( Throwable undeclared)
        {
            throw rethrow( undeclared);
        }
    }


    @Override
    public Timestamp deserialize( JsonParser parser, DeserializationContext context)
            throws IOException, JsonProcessingException
    {
        Timestamp timestamp = null;

        // The token is read as a String before any date handling.
        String dateTime = parser.readValueAs( String.class);
        ZonedDateTime zonedDateTime  = null;
        try
        {
            // An input at 10:15:30+01:00 parses to the instant 09:15:30 UTC, and the offset is
            // dropped once it becomes an instant.
            zonedDateTime = ZonedDateTime.parse( dateTime);
        }
        catch ( DateTimeParseException e)
        {
            // Only the exception's toString is logged, so the stack trace is lost.
            LOG.info( RevocationRequest.A("") + e);
        }

        // This stays null only when parsing failed, and the method then returns null.
        if ( zonedDateTime != null)
        {
            Instant timeScalePosition = zonedDateTime.toInstant();
            // Timestamp.from keeps nanoseconds, unlike Date.from, and throws
            // IllegalArgumentException for an instant too large to fit.
            timestamp = Timestamp.from( timeScalePosition);
        }

        return timestamp;
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow( Throwable thrown) throws E
    {
        // The erased cast lets checked throwables propagate without being declared.
        throw (E) thrown;
    }
}
