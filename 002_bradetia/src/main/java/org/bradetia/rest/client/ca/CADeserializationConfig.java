/*
 * Resolves the type names met while reading the CA service's JSON to Java classes, checking two
 * names of its own before falling back to the lookup inherited from DefaultDeserializationConfig.
 */
package org.bradetia.rest.client.ca;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigInteger;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.model.ca.CertificateSigningRequest;

/**
 * Maps the type names used by the CA service to the classes used for deserialization
 */
public class CADeserializationConfig extends DefaultDeserializationConfig {

    private static final Logger log = Logger.getLogger(CADeserializationConfig.class);

    /**
     * Hands the deserializer and the JSON data-set node to the base config unchanged.
     */
    public CADeserializationConfig(ResourceDeserializer deserialization, JsonNode jsonDataSetNode, String self) {
        super(deserialization, jsonDataSetNode);
    }

    @Override
    public Class getClass(String type) {
        // Matching is exact and case-sensitive: "CertificateSigningRequest" and "BigInteger"
        // resolve here, and any other name, such as "String", goes to the parent's mapping.
        if ("CertificateSigningRequest".equals(type))
            return CertificateSigningRequest.class;
        if ("BigInteger".equals(type))
            return BigInteger.class;
        Class returnclass = super.getClass(type);
        return returnclass;
    }
}
