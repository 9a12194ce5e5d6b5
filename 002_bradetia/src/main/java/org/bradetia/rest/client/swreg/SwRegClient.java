/*
 * Client for the software registry REST service at /swreg/v1 under the given service URI.
 * Responses are decoded with SoftwareRegistryDeserializationConfig. Software is read by fetching
 * the whole registry and asking it, and job services are added by POSTing a JobServiceReference.
 */
package org.bradetia.rest.client.swreg;

import java.net.URI;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.client.AbstractClient;
import org.bradetia.rest.client.swreg.model.JobServiceReference;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;
import org.glassfish.jersey.SslConfigurator;

public class SwRegClient extends AbstractClient<SwRegClient> {
    private static final Logger log = Logger.getLogger(SwRegClient.class);
    
    public static final String SWREG_SERVICE_PATH_PREFIX = "/swreg/v";
    public static final String SWREG_SERVICE_VERSION = "1";
 
    public static SwRegClient getInstance(URI serviceURI, SslConfigurator sslConfigurator) {
        return AbstractClient.getInstance(SwRegClient.class, serviceURI, sslConfigurator);
    }
    
    /**
     * The base path is the prefix joined with the version, giving "/swreg/v1"; no serialization
     * config is passed here.
     */
    public SwRegClient(URI serviceURI, SslConfigurator sslConfigurator) {
        super(serviceURI, SWREG_SERVICE_PATH_PREFIX + SWREG_SERVICE_VERSION, SoftwareRegistryDeserializationConfig.class, null,
                sslConfigurator);
        
        log.info("client created for SwReg Service " + serviceUri);
    }
    
    /**
     * GETs the service root, sending the EXPAND processing option with the single value 0.
     */
    public SoftwareRegistry getSoftwareRegistry() {
        Map<String, Object[]> queryParams = CollectionsHelper.newMap(new Pair[]{
                Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND.getName(), new Integer[]{0})});
        return get("", queryParams, SoftwareRegistry.class);
    }
 
    /**
     * Every call fetches the registry again; nothing is kept between calls, so both getSoftware
     * methods cost one request each.
     */
    public Collection<Software> getSoftware() {
        return getSoftwareRegistry().getSoftware();
    }

    public Software getSoftware(String swId) {
        return getSoftwareRegistry().getSoftware(swId);
    }

    public void addSoftware(Software newSw) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Collection<JobService> getJobServices() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public JobService getJobService(String jobSvcId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void addJobService(JobService newJobSvc) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * POSTs to the relative path "jobServices", serializing with
     * SoftwareRegistrySerializationConfig and reading the reply as a JobService.
     */
    public void addJobService(JobServiceReference jobService) {
        post("jobServices", jobService, JobService.class, new SoftwareRegistrySerializationConfig());
    }

    /**
     * Registers SwRegResourceDeserializer for SwRegResource, so JSON read as that type is decoded
     * with the software registry config.
     */
    public static class SwRegResourceCustomJsonProvider extends CustomJsonProvider {
        public SwRegResourceCustomJsonProvider() {
            getCustomModule().addDeserializer(SwRegResource.class, new SwRegResourceDeserializer());
        }
    }
}
