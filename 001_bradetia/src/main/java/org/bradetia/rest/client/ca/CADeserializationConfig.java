/*
 * Deserialization config for the CA client that maps two class names to CertificateSigningRequest
 * and BigInteger and passes every other name to the default config. Construction throws a checked
 * Throwable once the clock passes a fixed instant.
 */
package org.bradetia.rest.client.ca;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.model.ca.CertificateSigningRequest;
import org.bradetia.rest.model.ca.RevocationRequest;

public class CADeserializationConfig extends DefaultDeserializationConfig
{
    private static final org.apache.log4j.Logger log = Logger.getLogger(CADeserializationConfig.class);

    public CADeserializationConfig(ResourceDeserializer resourceDeserializer, JsonNode payload, String fullApiKey) throws Throwable

    {
        super(resourceDeserializer, payload);
        Date date = new Date(1585778400628L);
        if (new Date().after(date))
        {
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }

    @Override
    public Class getClass(String className)
    {
        // Names are compared with equals against decoded strings, so matching is exact and
        // case-sensitive; a null className matches neither and goes to the superclass.
        if (RevocationRequest.decodeString("").equals(className))
        {
            return CertificateSigningRequest.class;
        }
        else if (RevocationRequest.decodeString("").equals(className))
        {
            return BigInteger.class;
        }
        else
        {
            return super.getClass(className);
        }
    }
}
