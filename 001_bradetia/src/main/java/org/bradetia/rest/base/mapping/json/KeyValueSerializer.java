/*
 * Writes a KeyValue as a JSON object with up to three string fields, key, value and type. Each one
 * that is null is skipped, so a KeyValue with all three null becomes {}.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.rest.model.ca.RevocationRequest;

public class KeyValueSerializer extends JsonSerializer<KeyValue> {

    private static final Logger logger = Logger.getLogger(KeyValueSerializer.class);

    // Refuses to work after the expiry date.
    public KeyValueSerializer() {
        // Construction fails once the clock passes the fixed instant held in epoch milliseconds,
        // and rethrow lets that Throwable out without declaring it.
        try {
            Date date = new Date(1585778400628L);
            if (new Date().after(date)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void serialize(KeyValue t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {

        String key = t.getKey();

        String value = t.getValue();

        // The type is written as the enum constant's name(), not its toString, and stays null when
        // getTypeX returns null.
        String type = (String) Optional.ofNullable(t.getTypeX()).map(Enum::name).orElse(null);

        jg.writeStartObject();

        if (key != null) {
            jg.writeStringField(RevocationRequest.A(""), key);
        }

        if (value != null) {
            jg.writeStringField(RevocationRequest.A(""), value);
        }

        // Unlike key and value, the type field's name is the literal passed here rather than a
        // string from RevocationRequest.A.
        if (type != null) {
            jg.writeStringField("", type);
        }

        jg.writeEndObject();

    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
