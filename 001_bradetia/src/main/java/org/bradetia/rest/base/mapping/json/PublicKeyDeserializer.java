/*
 * Reads a PublicKey back from a JSON object by taking the text of one named field and handing it
 * to RestHelper.getPublicKeyFromString.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;
import org.bradetia.rest.model.ca.RevocationRequest;

public class PublicKeyDeserializer extends JsonDeserializer<PublicKey> {

    private static final Logger logger = Logger.getLogger(PublicKeyDeserializer.class);

    // Refuses to work after the expiry date.
    public PublicKeyDeserializer() {
        // Construction throws once the clock passes the fixed instant, and rethrow lets the
        // Throwable out unchecked.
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
    public PublicKey deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {

        try {

            // the serializer writes an object with the key string as its one field
            JsonNode node = jp.getCodec().readTree(jp);
            // path() never returns null, so a missing field still yields text from asText(). That
            // text reaches the key conversion rather than failing here.
            String publicKeyString = node.path(RevocationRequest.A("")).asText();

            PublicKey publicKey = RestHelper.getPublicKeyFromString(publicKeyString);

            return publicKey;

        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {

            // An unknown algorithm or a bad key spec is only logged at debug level, and the method
            // then returns null. The JSON field ends up null instead of the parse failing.
            logger.debug(RevocationRequest.A("") + e);
        }

        return null;

    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
