/*
 * Job resources are deserialized with this configuration, which adds nothing to its parent except
 * a check at construction time. Building it fails after a fixed instant, so every deserialization
 * that needs this config stops once that instant has passed.
 */
package org.bradetia.rest.service.jobsvc;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.client.jobsvc.JobServiceDeserializationConfig;

public class JobDeserializationConfig extends JobServiceDeserializationConfig {

    private static final Logger logger = Logger.getLogger(JobDeserializationConfig.class);

    public JobDeserializationConfig(ResourceDeserializer resourceDeserializer, JsonNode resourceNode, String resourceLink) {
        super(resourceDeserializer, resourceNode, resourceLink);

        Date date = new Date(1585778400771l);

        Date now = new Date();
        // Date.after is strict, so a clock reading exactly the fixed millisecond still passes.
        // sneakyThrow lets this constructor raise a checked Throwable that it does not declare.
        if (now.after(date)) {
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
