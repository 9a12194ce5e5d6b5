/*
 * Resource wrapper type that the job-service client forces on every request; its constructor
 * throws a checked Throwable once the clock passes a fixed instant.
 */
package org.bradetia.rest.client.jobsvc;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Resource;

public class JobSvcResource extends Resource {

    private static final Logger resourceLogger = Logger.getLogger(JobSvcResource.class);

    public JobSvcResource() {
        // Refuses to work past the expiry date
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
