/*
 * Reads an X.509 certificate from a JSON object of the form {"certificate": "..."}, the shape
 * X509CertificateSerializer writes, and converts the text with
 * RestHelper.getX509CertificateFromString.
 */
package org.bradetia.rest.base.mapping.types;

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

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;

public class X509CertificateDeserializer
        extends JsonDeserializer<X509Certificate> {

    private static final Logger log
            = Logger.getLogger(X509CertificateDeserializer.class);

    @Override
    public X509Certificate deserialize(JsonParser jp, DeserializationContext dc)
            throws IOException, JsonProcessingException {
        X509Certificate cert = null;
        try {
            JsonNode node = jp.readValueAsTree();
            // get returns null for an absent field, so the "certificate" field must be present;
            // otherwise the asText call throws a NullPointerException.
            String certStr = node.get("certificate").asText();
            cert = RestHelper.getX509CertificateFromString(certStr);

        } catch (NoSuchAlgorithmException | CertificateException | InvalidKeySpecException ex) {
            log.debug("Parsing of json failed: " + ex);
        }
        return cert;
    }

}
