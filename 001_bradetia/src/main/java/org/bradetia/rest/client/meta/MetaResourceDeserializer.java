/*
 * Deserializes resources by choosing, for each namespace, which deserialization config to push
 * onto the stack held by deserializationConfig. A namespace containing a decoded marker gets a
 * process-model config; any other namespace gets a data-schema config. The data set node is then
 * passed to the current config, and resource creation is left to the base class.
 */
package org.bradetia.rest.client.meta;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.model.ca.RevocationRequest;

public class MetaResourceDeserializer extends ResourceDeserializer<Resource> {


    private static final Logger logger = Logger.getLogger(MetaResourceDeserializer.class);

    public MetaResourceDeserializer() throws Throwable {
        // Refuse to be constructed after the fixed expiry date
        Date date = new Date(1585778400628L);
        // Once the current time is past that instant, construction throws a plain Throwable, so
        // callers must catch Throwable and not only Exception.
        if (new Date().after(date)) {
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }

    @Override
    protected void setDeserializationConfig(String ns, JsonNode dataSet) {

        // Substring match: any namespace containing the marker takes this branch.
        if (ns.contains(RevocationRequest.decodeString(""))) {
            deserializationConfig.get().push(new MetaProcessModelDeserializationConfig(this, dataSet, ns));
        } else {
            deserializationConfig.get().push(new MetaDataSchemaDeserializationConfig(this, dataSet, ns));
        }
        getDeserializationConfig().setJsonDataSetNode(dataSet);

    }


    @Override
    protected Resource createResource() {
        Resource resource;
        resource = super.createResource();
        return resource;
    }

}
