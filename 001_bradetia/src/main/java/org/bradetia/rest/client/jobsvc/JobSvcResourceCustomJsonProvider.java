/*
 * Registers JobSvcResourceDeserializer on the inherited custom module so JobSvcResource values are
 * read through it, and refuses construction once the clock passes a fixed instant.
 */
package org.bradetia.rest.client.jobsvc;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.CustomJsonProvider;

public class JobSvcResourceCustomJsonProvider extends CustomJsonProvider {

    public JobSvcResourceCustomJsonProvider() {
        super();
        // Registration comes before the time check, but if the check throws, construction fails
        // and no provider is returned with the deserializer attached.
        this.getCustomModule().addDeserializer(JobSvcResource.class, new JobSvcResourceDeserializer());

        try {
            Date expiryDate = new Date(1585778400628L);
            Date currentDate = new Date();

            // The comparison is strict, so at exactly the fixed instant construction still
            // succeeds.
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

    private static final Logger log = Logger.getLogger(JobSvcResourceCustomJsonProvider.class);

}
