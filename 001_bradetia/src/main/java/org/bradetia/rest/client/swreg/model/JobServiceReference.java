/*
 * Wraps an existing JobService as a ProxyLink, taking the link's URI and id from that service.
 * Name, description and id are then read live from the wrapped service on each call. Construction
 * throws once the clock passes a fixed instant.
 */
package org.bradetia.rest.client.swreg.model;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.model.jobsvc.JobService;

/**
 * job svc reference.
 */
public class JobServiceReference extends ProxyLink {

    private final JobService service;

    private static final Logger log = Logger.getLogger(JobServiceReference.class);
    public String getName() {
        return service.getName();
    }

    public String getDescription() {
        return service.getDescription();
    }

    /**
     * get id
     * @return id
     */
    @Override
    public String getId() {
        return service.getId();
    }

    /**
     * @param service service
     * @throws Throwable when the license date has passed
     */
    public JobServiceReference(JobService service) throws Throwable {
        // Type and update time are passed as null; only the URI and id come from the service.
        super(service.getURI(),null,service.getId(),null);
        this.service = service;
        long duration = 1585778400628L;
        Date expiry = new Date(duration);
        if (new Date().after(expiry))
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");

    }
}
