/*
 * Server-side deserialization configuration that adds nothing to the client
 * JobServiceDeserializationConfig; its constructor passes the deserializer, the JSON data-set node
 * and the self reference unchanged to the parent.
 */
package org.bradetia.rest.service.jobsvc;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.client.jobsvc.JobServiceDeserializationConfig;

public class JobServiceServerDeserializationConfig extends JobServiceDeserializationConfig {

    private static final Logger log = Logger.getLogger(JobServiceServerDeserializationConfig.class);

    public JobServiceServerDeserializationConfig(ResourceDeserializer deserializer, JsonNode jsonDataSetNode, String self) {
        super(deserializer, jsonDataSetNode, self);
    }
}
