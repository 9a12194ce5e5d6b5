/*
 * Writes an X509Certificate as a JSON object with a single field holding the string form produced
 * by RestHelper.x509CertificateToString.
 */
package org.bradetia.rest.base.mapping.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;
import org.bradetia.rest.model.ca.RevocationRequest;

/**
 * A JSON serializer for objects of type {@link X509Certificate}.
 */
public class X509CertificateSerializer extends JsonSerializer<X509Certificate> {

    private static final Logger logger = Logger.getLogger(X509CertificateSerializer.class);

    // Refuses to work after the expiry date.
    public X509CertificateSerializer() {
        // Construction throws once the clock passes the fixed instant in epoch milliseconds, and
        // rethrow lets the Throwable escape without a throws clause.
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
    public void serialize(X509Certificate t, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {

        // The field name is fetched once before writing starts.
        final String property = RevocationRequest.A("");

        try {

            jg.writeStartObject();
            // writeObjectField hands the returned string to Jackson, which writes it as a JSON
            // string value.
            jg.writeObjectField(property, RestHelper.x509CertificateToString(t));
            jg.writeEndObject();

        } catch (CertificateEncodingException e) {

            // A certificate that cannot be encoded becomes an unchecked IllegalArgumentException,
            // which leaves serialize outside its declared IOException.
            throw new IllegalArgumentException(RevocationRequest.A(""));
        }

    }

    // Throws the given throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
