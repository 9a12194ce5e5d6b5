/*
 * Writes a KeyValue as a JSON object with key, value and type string fields, in that order. Each
 * field that is null is left out, so a pair with nothing set is written as {}.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.KeyValue;

public class KeyValueSerializer
        extends JsonSerializer<KeyValue> {

    private static final Logger log
            = Logger.getLogger(KeyValueSerializer.class);

    @Override
    public void serialize(KeyValue kv, JsonGenerator jg, SerializerProvider sp)
            throws IOException, JsonProcessingException {
        String key = kv.getKey();
        String value = kv.getValue();
        String type = null;
        // The type is written in its toString form, whatever type getTypeX returns, and is left
        // out when getTypeX is null.
        if (kv.getTypeX() != null) {
            type = kv.getTypeX().toString();
        }

        jg.writeStartObject();
        if (key != null) {
            jg.writeStringField("key", key);
        }
        if (value != null) {
            jg.writeStringField("value", value);
        }
        if (type != null) {
            jg.writeStringField("type", type);
        }
        jg.writeEndObject();
    }
}
