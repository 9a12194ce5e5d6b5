package org.bradetia.rest.model.jobsvc;

import java.util.Collection;

import org.bradetia.rest.model.swreg.Software;

/**
 * A runtime instance of a piece of software.
 *
 */
public interface RuntimeInstance {
    /**
     * Back-reference to the service that owns this instance.
     */
    JobService getJobService();

    String getId();

    Software getSoftware();

    String getStatus();

    /**
     * A collection, so one instance can carry several license types.
     */
    Collection<String> getLicenseType();

    Collection<String> getApplicableFees();

    String getPlatform();
}
