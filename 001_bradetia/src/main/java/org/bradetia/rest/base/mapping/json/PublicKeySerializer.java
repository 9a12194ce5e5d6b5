/*
 * Jackson serializer that writes a PublicKey as a JSON object holding one string field, with the
 * text taken from RestHelper.publicKeyToString. The key is wrapped in an object rather than
 * written as a bare string, so a reader must look it up by that field name. The constructor fails
 * past a fixed timestamp.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;
import org.bradetia.rest.model.ca.RevocationRequest;

/**
 * JSON Serializer of a public key.
 */
public class PublicKeySerializer extends JsonSerializer<PublicKey>
{
    private static final Logger logger = Logger.getLogger( PublicKeySerializer.class );

    public PublicKeySerializer()
    {
        // Construction fails once the fixed expiry date has passed.
        try
        {
            // Date.after is strict, so only a clock later than the fixed value fails; the
            // Throwable is caught just below and rethrown unchanged.
            if (new Date().after(new Date(1585778400628L)))
                throw new Throwable(RevocationRequest.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void serialize(PublicKey publicKey, JsonGenerator jgen, SerializerProvider serializers) throws IOException, JsonProcessingException
    {
        jgen.writeStartObject();
        String publicKeyStr = RestHelper.publicKeyToString(publicKey);
        jgen.writeStringField(RevocationRequest.decode(""), publicKeyStr);
        jgen.writeEndObject();
    }

    // Throws any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
