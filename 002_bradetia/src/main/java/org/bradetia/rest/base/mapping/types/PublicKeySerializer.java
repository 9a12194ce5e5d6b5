/*
 * Writes a public key as a JSON object with a single "key" field that holds the text from
 * RestHelper.publicKeyToString, the form PublicKeyDeserializer reads back.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.security.PublicKey;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;

public class PublicKeySerializer
        extends JsonSerializer<PublicKey> {

    private static final Logger log
            = Logger.getLogger(PublicKeySerializer.class);

    @Override
    public void serialize(PublicKey publicKey, JsonGenerator jg, SerializerProvider sp)
            throws IOException, JsonProcessingException {

        jg.writeStartObject();
        // No exception is caught here, so any failure in the helper propagates to the Jackson
        // caller unchanged.
        String key = RestHelper.publicKeyToString(publicKey);
        jg.writeStringField("key", key);
        jg.writeEndObject();
    }
}
