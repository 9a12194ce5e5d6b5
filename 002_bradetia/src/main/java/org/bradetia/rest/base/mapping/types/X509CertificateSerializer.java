/*
 * Writes an X.509 certificate as a JSON object with a single "certificate" field that holds the
 * text from RestHelper.x509CertificateToString, the shape X509CertificateDeserializer reads back.
 */
package org.bradetia.rest.base.mapping.types;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;

public class X509CertificateSerializer
        extends JsonSerializer<X509Certificate> {

    private static final Logger log
            = Logger.getLogger(X509CertificateSerializer.class);

    @Override
    public void serialize(X509Certificate certificate, JsonGenerator jg, SerializerProvider sp)
            throws IOException, JsonProcessingException {
        try {
            jg.writeStartObject();
            jg.writeObjectField("certificate", RestHelper.x509CertificateToString(certificate));
            jg.writeEndObject();
        } catch (CertificateEncodingException ex) {
            throw new IllegalArgumentException("could not parse certificate");
        }
    }
}
