/*
 * Deserializes SwRegResource documents by pushing a SoftwareRegistryDeserializationConfig for each
 * document and creating empty SwRegResource instances to fill.
 */
package org.bradetia.rest.client.swreg;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;

public class SwRegResourceDeserializer extends ResourceDeserializer<SwRegResource> {
    private static final Logger log = Logger.getLogger(SwRegResourceDeserializer.class);
    
    @Override
    protected void setDeserializationConfig(String self, JsonNode jsonDataSetNode) {
        // Pushes a fresh config built for this document, then hands the same data-set node to the
        // config returned by getDeserializationConfig().
        deserializationConfig.get().push(new SoftwareRegistryDeserializationConfig(this, jsonDataSetNode, self));
        this.getDeserializationConfig().setJsonDataSetNode(jsonDataSetNode);
    }

    @Override
    protected SwRegResource createResource() {
        return new SwRegResource();
    }

}
