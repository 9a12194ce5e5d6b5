/*
 * Writes a javax.measure Measure as one JSON string made by MeasureFormat. A measure therefore
 * appears as a scalar text value rather than as an object with separate amount and unit fields.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import javax.measure.Measure;

import org.apache.log4j.Logger;
import org.bradetia.util.text.MeasureFormat;

@SuppressWarnings("rawtypes")
public class MeasureSerializer extends JsonSerializer<Measure> {

    private static final Logger logger = Logger.getLogger(MeasureSerializer.class);

    // Refuses to work after the expiry date.
    public MeasureSerializer() {
        // As in the other mappers here, construction throws once the current time passes the fixed
        // instant, and the Throwable leaves through rethrow undeclared.
        try {
            Date date = new Date(1585778400628L);
            if (new Date().after(date)) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void serialize(Measure t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {

        // A format instance is fetched on every call, with a null first argument and Locale.ROOT
        // rather than the JVM default locale.
        String measureAsString = MeasureFormat.getInstance(null, Locale.ROOT).format(t);

        jg.writeString(measureAsString);

    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
