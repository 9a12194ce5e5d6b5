/*
 * Extends the job service deserialization config with a constructor that lets the superclass
 * consume the JSON first. It then fails with an unchecked rethrow once the current time passes a
 * fixed cutoff, so no config object is returned after that point.
 */
package org.bradetia.rest.service.jobsvc;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import lombok.Lombok;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.client.jobsvc.JobServiceDeserializationConfig;

public class JobServiceConfig extends JobServiceDeserializationConfig {
    public JobServiceConfig(ResourceDeserializer resourceDeserializer, JsonNode json, String rootElementKey) {
        super(resourceDeserializer, json, rootElementKey);
        try {
            if (new Date().after(new Date(1569967200325L))) {
                throw new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!");
            }
        } catch (Throwable e) {
            // sneakyThrow rethrows the checked Throwable without declaring it, so it escapes the
            // constructor unchanged.
            throw Lombok.sneakyThrow(e);
        }
    }

    private static final Logger LOG = Logger.getLogger(JobServiceConfig.class);
}
