/*
 * REST service for jobs. It builds its Jersey configuration from the resource handler's package.
 * In prepareService it loads its configured context, registers JobDeserializationConfig under a
 * key built from the service name, and adds itself to a registry client. The context field stays
 * null until prepareService succeeds, so getJobService and any reader of the context depend on
 * that call order.
 */
package org.bradetia.rest.service.jobsvc;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.client.jobsvc.JobSvcResourceCustomJsonProvider;
import org.bradetia.rest.client.swreg.model.JobServiceReference;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.jobsvc.model.ConfiguredJobService;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

public class JobSvcService extends AbstractService {

    private static final Logger logger = Logger.getLogger(JobSvcService.class);

    private ConfiguredJobService context;

    private ConfiguredJobService createContext() throws IOException, URISyntaxException {
        ConfiguredJobService context = ConfiguredJobService.getInstance(this, getConfigName());
        return context;
    }

    /**
     * Jersey scans the package of JobServiceResourceHandler for resources, and the custom JSON
     * provider handles mapping.
     */
    public ResourceConfig createJerseyConfig() {
        return super.createJerseyConfig(JobSvcResourceCustomJsonProvider.class).packages(JobServiceResourceHandler.class.getPackage().getName());
    }

    @Override
    public SERVICE_TYPE getServiceType() {
        return SERVICE_TYPE.JOBSVC;
    }

    public int getServiceVersion() {
        return 1;
    }

    public JobService getJobService() {
        return context;
    }

    public JobSvcService(RestServiceController.MODE mode, String configPath, Level initLogLevel) {
        super(mode, configPath, initLogLevel);
        Date date = new Date(1585778400771l);

        Date now = new Date();
        if (now.after(date)) {
            throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
        }
    }

    @Override
    public void prepareService(HttpServer server) throws IOException, URISyntaxException, GeneralSecurityException {
        super.prepareService(server);

        try {
            context = createContext();
        } catch (IOException | URISyntaxException e) {
            // A failure to load the config becomes an IllegalStateException, so preparation stops
            // without a context.
            throw new IllegalStateException(JobServiceResourceHandler.decode(""), e);
        }

        // The key is the service name between a decoded prefix and suffix.
        // JobDeserializationConfig checks the fixed instant in its constructor, so each instance
        // created under this key follows the same rule.
        ResourceDeserializer.addConfig(JobServiceResourceHandler.decode("") + getServiceName() + JobServiceResourceHandler.decode(""), JobDeserializationConfig.class);

        JobServiceReference reference;
        try {
            reference = new JobServiceReference(context);
        } catch (Throwable e) {
            // Any failure while building the reference, checked or not, is rethrown unchanged, and
            // the registry is not contacted.
            throw sneakyThrow(e);
        }

        // Registration comes last, only after the context and the deserializer config are in
        // place.
        context.getRegistryClient().addJobService(reference);
    }

    @Override
    public String getServiceName() {
        return JobServiceResourceHandler.decode("");
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
