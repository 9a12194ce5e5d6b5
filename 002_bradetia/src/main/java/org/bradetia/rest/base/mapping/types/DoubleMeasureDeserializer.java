/*
 * Turns a JSON string into a measure. deserialize reads the token as text and hands it to
 * parseMeasure. parseMeasure parses number and unit with one shared root-locale MeasureFormat and
 * wraps the result as a DoubleMeasure, or as a RatioMeasure when only a number comes back.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.measure.Measure;
import javax.measure.MeasureFormat;
import javax.measure.quantity.Quantity;
import javax.measure.unit.UnitFormat;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.RatioMeasure;
import org.bradetia.lang.DoubleMeasure;

public class DoubleMeasureDeserializer<Q extends Quantity, T extends DoubleMeasure<Q>>
        extends JsonDeserializer<T> {

    private static final Logger log
            = Logger.getLogger(DoubleMeasureDeserializer.class);

    @Override
    public T deserialize(JsonParser jp, DeserializationContext dc)
            throws IOException, JsonProcessingException {
        String jsonString = null;

        jsonString = (String) jp.readValueAs(String.class);
        // The cast is unchecked, so the target type the caller declares must match the object that
        // parseMeasure builds.
        return (T) parseMeasure(jsonString);
    }

    /**
     * The root locale keeps the decimal separator and the unit symbols independent of the server's
     * default locale.
     */
    private static final MeasureFormat mf = MeasureFormat.getInstance(
            DecimalFormat.getInstance(Locale.ROOT),
            UnitFormat.getInstance(Locale.ROOT));

    /**
     * Synchronized because every call shares the one static format instance, and java.text formats
     * are not thread-safe. A ParseException is rethrown as IllegalArgumentException. A parse
     * result that is neither a Measure nor a Double becomes an IllegalStateException.
     */
    public static synchronized Measure parseMeasure(
            String measureString) {
        try {
            Object converted = mf.parseObject(measureString);
            final Object measure;
            if (converted instanceof Measure) {
                measure = DoubleMeasure.toDoubleMeasure((Measure) converted);
            } else if (converted instanceof Double) {
                measure = new RatioMeasure((Double) converted);
            } else {
                throw new IllegalStateException("do not know how to convert "
                        + measureString + " to measure");
            }
            return (Measure) measure;
        } catch (ParseException ex) {
            throw new IllegalArgumentException("Parsing of json failed: "
                    + measureString, ex);
        }
    }
}
