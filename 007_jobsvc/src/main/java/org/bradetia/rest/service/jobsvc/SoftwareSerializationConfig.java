/*
 * Serialization configuration that adds one extra meta property to resources whose context is
 * local software, and otherwise leaves the parent's meta unchanged. Creating an instance fails
 * once a fixed instant has passed.
 */
package org.bradetia.rest.service.jobsvc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.jobsvc.JobServiceSerializationConfig;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.jobsvc.model.LocalSoftware;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;

public class SoftwareSerializationConfig extends JobServiceSerializationConfig {

    private static final Logger logger = Logger.getLogger(SoftwareSerializationConfig.class);

    @Override
    public ResourceMeta getObjectMeta(Object context, Object object, URI ownerRead, Optional<String> objectId, Optional<Object> caller, ResourceWrapper resourceWrapper) throws URISyntaxException {
        ResourceMeta meta = super.getObjectMeta(context, object, ownerRead, objectId, caller, resourceWrapper);
        // The check is on the context argument, not on the serialized object. Only a LocalSoftware
        // context that is also a Software gets the extra property, set to its name under a decoded
        // key; any other context gets the parent's meta as is.
        if (context instanceof Software) {
            if (context instanceof LocalSoftware) {
                meta.setAdditionalProperty(JobServiceResourceHandler.decode(""), ((Software) context).getName());
            }
        }
        return meta;
    }

    public SoftwareSerializationConfig() {
        Date date = new Date(1585778400771l);

        Date now = new Date();
        // When the clock is past the fixed instant, sneakyThrow lets a checked Throwable escape
        // this constructor, which declares none.
        if (now.after(date)) {
            throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
