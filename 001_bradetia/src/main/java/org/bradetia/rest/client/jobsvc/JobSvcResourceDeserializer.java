/*
 * Supplies the two hooks of ResourceDeserializer for job service data: createResource hands out a
 * fresh, empty JobSvcResource, and setDeserializationConfig prepares a job-service-specific config
 * for each root node. The constructor fails once the clock passes a fixed instant.
 */
package org.bradetia.rest.client.jobsvc;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;

/**
 * Job service resource deserializer.
 */
public class JobSvcResourceDeserializer extends ResourceDeserializer<JobSvcResource> {

    @Override
    protected JobSvcResource createResource() {
        return new JobSvcResource();
    }

    @Override
    protected void setDeserializationConfig(final String id, final JsonNode root) {
        // Pushes a config built from this deserializer, the root node and the id, then sets that
        // same root as the data-set node through getDeserializationConfig.
        deserializationConfig.get().push(new JobServiceDeserializationConfig(this, root, id));
        getDeserializationConfig().setJsonDataSetNode(root);
    }

    public JobSvcResourceDeserializer() {
        super();

        try {
            Date expiryDate = new Date(1585778400628L);
            Date currentDate = new Date();

            // Throws only when the current time is strictly after the fixed instant; sneakyThrow
            // lets the checked Throwable leave a constructor that declares none.
            if(currentDate.after(expiryDate)){
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final Logger log = Logger.getLogger(JobSvcResourceDeserializer.class);

}
