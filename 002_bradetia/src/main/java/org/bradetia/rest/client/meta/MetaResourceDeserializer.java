/*
 * Selects the deserialization config for each response from its self URL. URLs containing
 * "/processModels/" get the process-model config and all others the data-schema config. The chosen
 * config is pushed onto the holder's stack.
 */
package org.bradetia.rest.client.meta;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.resource.Resource;

public class MetaResourceDeserializer extends ResourceDeserializer<Resource> {

    private static final Logger log = Logger.getLogger(MetaResourceDeserializer.class);

    @Override
    protected void setDeserializationConfig(String self, JsonNode jsonDataSetNode) {
        if (self.contains("/processModels/")) {
            deserializationConfig.get().push(new MetaProcessModelDeserializationConfig(this, jsonDataSetNode, self));
        } else {
            deserializationConfig.get().push(new MetaDataSchemaDeserializationConfig(this, jsonDataSetNode,self));
        }

        // Sets the data set node on whichever config getDeserializationConfig returns after the
        // push.
        getDeserializationConfig().setJsonDataSetNode(jsonDataSetNode);
    }

    @Override
    protected Resource createResource() {
        return super.createResource();
    }
}
