/*
 * Reads a public key from a JSON object of the form {"key": "..."}, the shape PublicKeySerializer
 * writes, and converts the text with RestHelper.getPublicKeyFromString.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;

public class PublicKeyDeserializer
        extends JsonDeserializer<PublicKey> {

    private static final Logger log
            = Logger.getLogger(PublicKeyDeserializer.class);

    @Override
    public PublicKey deserialize(JsonParser jp, DeserializationContext dc)
            throws IOException, JsonProcessingException {
        PublicKey key = null;
        try {
            JsonNode node = jp.getCodec().readTree(jp);
            // path returns a missing node instead of null, so an absent "key" field reaches the
            // helper as asText's empty result rather than causing a NullPointerException.
            String keyString = node.path("key").asText();
            key = RestHelper.getPublicKeyFromString(keyString);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException ex) {
            log.debug("Parsing of json failed: " + ex);
        }
        return key;
    }

}
