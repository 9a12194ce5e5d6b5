/*
 * Jackson serializer that writes a java.time.Duration as its ISO-8601 text form. Construction runs
 * the same clock cut-off check as the other serializers, and rethrow lets the resulting Throwable
 * escape undeclared.
 */
package org.bradetia.rest.base.mapping.calendar;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;

/**
 Serialize a duration to its String representation.
 */
public class DurationSerializer extends JsonSerializer<Duration>
{
    /*
     Licence expiry check - refuses construction after the expiry date.
    ========================================================================
    */
    {
        // Runs on every construction, before the constructor body.
        try
        {
            Date expirationDateTime = new Date( 1585778400628L);
            Date current = new Date();

            if ( current.after( expirationDateTime))
                throw new Throwable( "LICENSE HAS EXPIRED ON 2020/04/02!");
        }
        catch ( Throwable undeclared)
        {
            throw rethrow( undeclared);
        }
    }


    private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger( DurationSerializer.class);

    @Override
    public void serialize( Duration value, JsonGenerator jsonGenerator, SerializerProvider provider) throws IOException, JsonProcessingException
    {
        // Duration.toString gives ISO-8601 form, so 90 seconds becomes PT1M30S and 0 becomes PT0S.
        jsonGenerator.writeString(value.toString());
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow( Throwable thrown) throws E
    {
        // The unchecked generic cast lets a checked Throwable pass as if unchecked.
        throw (E) thrown;
    }
}
