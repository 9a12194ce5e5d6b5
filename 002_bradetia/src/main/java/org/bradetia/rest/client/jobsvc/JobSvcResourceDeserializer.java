/*
 * Deserializes JobSvcResource documents with job-service mapping: each setup pushes a new
 * JobServiceDeserializationConfig onto the config stack held in deserializationConfig and gives it
 * the data-set node, and createResource supplies the empty resource to fill.
 */
package org.bradetia.rest.client.jobsvc;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;

public class JobSvcResourceDeserializer extends ResourceDeserializer<JobSvcResource> {
    private static final Logger log = Logger.getLogger(JobSvcResourceDeserializer.class);

    @Override
    protected void setDeserializationConfig(String self, JsonNode jsonDataSetNode) {
    	deserializationConfig.get().push(new JobServiceDeserializationConfig(this, jsonDataSetNode, self));
    	getDeserializationConfig().setJsonDataSetNode(jsonDataSetNode);
    }
    
    @Override
    protected JobSvcResource createResource() {
    	return new JobSvcResource();
    }
}
