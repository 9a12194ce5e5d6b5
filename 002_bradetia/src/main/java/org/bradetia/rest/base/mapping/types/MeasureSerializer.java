/*
 * Writes any javax.measure Measure as one JSON string, not as an object, using the project's
 * MeasureFormat.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Locale;

import javax.measure.Measure;

import org.apache.log4j.Logger;
import org.bradetia.util.text.MeasureFormat;

public class MeasureSerializer
        extends JsonSerializer<Measure> {

    private static final Logger log
            = Logger.getLogger(MeasureSerializer.class);

    @Override
    public void serialize(Measure measure, JsonGenerator jg, SerializerProvider sp)
            throws IOException, JsonProcessingException {
        // A formatter is obtained on each call. Locale.ROOT keeps the text independent of the
        // server's default locale.
        jg.writeString(MeasureFormat.getInstance(null, Locale.ROOT).format(measure));

    }
}
