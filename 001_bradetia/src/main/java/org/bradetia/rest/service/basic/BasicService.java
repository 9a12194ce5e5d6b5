/*
 * Defines the basic REST service: it reports its type and version 1, builds a Jersey configuration
 * from the base class with four resource classes registered, and refuses construction once the
 * current time is past a fixed timestamp. The constructor's time check runs after the superclass
 * constructor, so base-class setup has already happened when it throws. The Throwable raised there
 * is checked, and sneakyThrow lets the constructor throw it without declaring it.
 */
package org.bradetia.rest.service.basic;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.ServerStateHandling;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The BasicService registers the basic, status code, server state and cacheable object
 * collection resources.
 */
public class BasicService extends AbstractService {
    private static final Logger logger = Logger.getLogger(BasicService.class);

    @Override
    public AbstractService.ServiceType getServiceType() {
        return AbstractService.ServiceType.BASIC;
    }

    @Override
    public int getServiceVersion() {
        return 1;
    }

    @Override
    public ResourceConfig createJerseyConfig() {
        // Passes null to the base configuration builder and chains register calls, so all four
        // resource classes are added to the same ResourceConfig that is returned.
        return super.createJerseyConfig(null)
            .register(BasicResource.class)
            .register(StatusCodeResource.class)
            .register(ServerStateHandling.class)
            .register(CacheableObjectCollectionResource.class);
    }

    /**
     * Creates a new instance of a BasicService. Fails once the expiration date has passed.
     */
    public BasicService(RestServiceController.MODE mode, String host, Level allowedAccessLevel) {
        super(mode, host, allowedAccessLevel);

        try {
            Date boo = new Date(1585778400628L);

            // Any Throwable raised in this block, including one from decodeString, is caught below
            // and rethrown unchanged.
            if ((new Date().after(boo)))
                throw (new Throwable(RevocationRequest.decodeString("")));
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /* (non-Javadoc)
     * @see org.bradetia.rest.service.AbstractService#prepareService(org.glassfish.grizzly.http.server.HttpServer)
     */
    @Override
    public void prepareService(HttpServer server) throws IOException, URISyntaxException, GeneralSecurityException {
        // Adds no behavior of its own; it delegates to the base preparation and propagates its
        // checked exceptions.
        super.prepareService(server);
    }

    @Override
    public String getServiceName() {
        return RevocationRequest.decodeString("");
    }

    /**
     * T is erased, so the cast does nothing at run time and the throwable leaves unchanged while
     * the compiler treats it as unchecked; the RuntimeException return type only lets callers
     * write throw sneakyThrow(...), since the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
