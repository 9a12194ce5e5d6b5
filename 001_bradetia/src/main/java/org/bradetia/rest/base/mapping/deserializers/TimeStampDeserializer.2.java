/*
 * Jackson deserializer that reads a JSON string as a ZonedDateTime and wraps the instant in a
 * TimeStamp. A string that fails to parse is logged at error level with its stack trace, and the
 * result is null rather than an exception. Construction runs the shared clock cut-off check, and
 * rethrow lets its Throwable escape undeclared.
 */
package org.bradetia.rest.base.mapping.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.TimeStamp;

public class TimeStampDeserializer extends JsonDeserializer<TimeStamp>
{

    private static final Logger LOG = Logger.getLogger(TimeStampDeserializer.class);

    /*
    Licence expiry check - refuses construction after the expiry date.
    ========================================================================
     */
    {
        try
        {
            Date expirationDateTime = new Date( 1585778400628L);
            Date current = new Date();

            if ( current.after( expirationDateTime))
                throw new Throwable( RevocationRequest.A(""));
        }
        catch ( Throwable undeclared)
        {
            throw rethrow( undeclared);
        }
    }

    @Override
    public TimeStamp deserialize(JsonParser parser, DeserializationContext context)
            throws IOException, JsonProcessingException {

        TimeStamp timeStamp = null;

        // The JSON value is first bound to a String; parsing comes next, so any structure that
        // cannot become a String fails here.
        String dateTime = parser.readValueAs(String.class);
        ZonedDateTime zonedDateTime = null;
        try {
            // ZonedDateTime.parse needs a date, a time and an offset or zone, so a bare date or a
            // time without an offset fails to parse.
            zonedDateTime = ZonedDateTime.parse(dateTime);
        } catch (DateTimeParseException e) {
            LOG.error(RevocationRequest.A(""), e);
        }

        // A null here means parsing failed, and the method returns null.
        if ( zonedDateTime != null) {
            Instant timeScalePosition = zonedDateTime.toInstant();
            // Date.from keeps milliseconds only, so input at 10:15:30.123456+01:00 becomes
            // 09:15:30.123 UTC.
            timeStamp = new TimeStamp( Date.from( timeScalePosition));
        }

        return timeStamp;
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow( Throwable thrown) throws E
    {
        // The generic cast is erased, so the Throwable is thrown unchanged.
        throw (E) thrown;
    }
}
