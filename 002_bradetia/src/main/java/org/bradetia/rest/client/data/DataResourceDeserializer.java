/*
 * Resource deserializer for the data service that creates DataResource instances. When its config
 * is set, it pushes a DataDeserializationConfig built from itself, the JSON node and the self
 * link, and then sets that node on the current config.
 */
package org.bradetia.rest.client.data;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;

public class DataResourceDeserializer extends ResourceDeserializer<DataResource> {

    private static final Logger log = Logger.getLogger(DataResourceDeserializer.class);

    @Override
    protected void setDeserializationConfig(String self, JsonNode jsonDataSetNode) {
        deserializationConfig.get().push(new DataDeserializationConfig(this, jsonDataSetNode, self));
        getDeserializationConfig().setJsonDataSetNode(jsonDataSetNode);
    }

    @Override
    protected DataResource createResource() {
        return new DataResource();
    }

}
