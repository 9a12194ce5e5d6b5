/*
 * Jackson deserializer that rebuilds an X509Certificate from a JSON object by reading one text
 * field and handing it to RestHelper.getX509CertificateFromString. It reads the whole value as a
 * tree first, so the parser ends past the object whatever fields it holds. Certificate and key
 * errors are logged at debug level and give null. The constructor fails past a fixed timestamp.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;
import org.bradetia.rest.model.ca.RevocationRequest;

public class X509CertificateDeserializer extends JsonDeserializer<X509Certificate>
{
    private static final Logger logger = Logger.getLogger( X509CertificateDeserializer.class );

    public X509CertificateDeserializer()
    {
        // Construction fails once the fixed expiry date has passed.
        try
        {
            if (new Date().after(new Date(1585778400628L)))
                throw new Throwable(RevocationRequest.decode(""));
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    @Override
    public X509Certificate deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        X509Certificate x509Certificate = null;
        try
        {
            // path never returns null, unlike get, so a missing field yields a missing node whose
            // text is passed on, rather than a NullPointerException at this point.
            String certificateStr = jp.<JsonNode>readValueAsTree().path(RevocationRequest.decode("")).asText();
            x509Certificate = RestHelper.getX509CertificateFromString(certificateStr);
        }
        catch (NoSuchAlgorithmException | CertificateException | InvalidKeySpecException e)
        {
            // Only these three checked exceptions are absorbed; an IOException from reading the
            // tree still propagates to Jackson.
            logger.debug(RevocationRequest.decode("") + e);
        }
        return x509Certificate;
    }

    // Throws any throwable without declaring it.
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
