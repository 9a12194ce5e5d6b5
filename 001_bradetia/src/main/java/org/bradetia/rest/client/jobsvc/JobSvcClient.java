/*
 * Client for the job service: it fetches the service root and routes software and job operations
 * through it. getJobService caches the fetched JobServiceClientImpl until needsUpdate reports it
 * stale, then binds the client to it. The convenience methods all call getJobService first, so any
 * of them may trigger a refetch. Every get, post and delete override fixes the wrapper type to
 * JobSvcResource, and the constructor wires in JobServiceDeserializationConfig and a JSON provider
 * that registers a JobSvcResource deserializer. Building either the client or the provider fails
 * past a fixed instant.
 */
package org.bradetia.rest.client.jobsvc;

import java.net.URI;
import java.time.Duration;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ResponseProcessingException;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.AbstractClient;
import org.bradetia.rest.client.jobsvc.model.JobServiceClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.cache.Updatable;
import org.bradetia.util.reflect.GenericsHelper;
import org.glassfish.jersey.SslConfigurator;

public class JobSvcClient extends AbstractClient<JobSvcClient> {

    public static final String JOB_SERVICE_VERSION = "";
    public static final String JOB_SERVICE_PATH_PREFIX = "";

    /**
     * Null until the first getJobService call, and replaced whenever needsUpdate reports it stale.
     */
    private JobServiceClientImpl cachedJobService;

    public JobService getJobService() {

        checkActive();
        if (needsUpdate(cachedJobService)) {

            // Fetches the service root with the expand option set to 1.
            cachedJobService = get(JOB_SERVICE_PATH_PREFIX,
                    CollectionsHelper.newMap(
                            Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND.getName(),
                                                new Integer[]{1})), JobServiceClientImpl.class);
            // Binding runs on every refetch because each fetch yields a new object that replaces
            // the old one.
            cachedJobService.setClient(this);
            JobSvcClient.associate(cachedJobService.getSource(), this);
            logger.info(cachedJobService);
        }
        return cachedJobService;
    }

    public static JobSvcClient getInstance(final URI baseUri, final SslConfigurator sslConfigurator) {

        // Instances come from AbstractClient's factory rather than from the constructor directly.
        return AbstractClient.getClientInstance(JobSvcClient.class, baseUri, sslConfigurator);
    }

    private static final Logger logger = Logger.getLogger(JobSvcClient.class);

    static class JobSvcResourceCustomJsonProvider extends CustomJsonProvider {

        JobSvcResourceCustomJsonProvider() {

            super();
            // The deserializer is registered before the expiry check, so once expired the provider
            // and its registration are discarded by the throw.
            getCustomModule().addDeserializer(JobSvcResource.class, new JobSvcResourceDeserializer());
            // Refuses to work past the expiry date
            Date expiry = new Date(1585778400628L);
            if (new Date().after(expiry)) {
                throw sneakyThrow(new Throwable(""));
            }
        }
    }

    public JobSvcClient(final URI baseUri, final SslConfigurator sslConfigurator) {

        // The parent receives the deserialization config class and the provider class, not
        // instances.
        super(baseUri, RevocationRequest.decodeString(""), JobServiceDeserializationConfig.class, JobSvcResourceCustomJsonProvider.class, sslConfigurator);
        logger.info(RevocationRequest.decodeString("") + baseUri);
        cachedJobService = null;
        // Refuses to work past the expiry date
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.decodeString("")));
        }
    }

    /**
     * This and the following overrides call the parent variant with JobSvcResource inserted, so
     * every response is read through that wrapper type.
     */
    @Override
    public <T> T get(String path, Map<String, Object[]> params, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return get(path, params, JobSvcResource.class, clazz);
    }

    @Override
    public <R extends Resource, T> T get(String path, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return get(path, JobSvcResource.class, clazz);
    }

    @Override
    public <T> T post(String path, Object request, Class<T> clazz, SerializationConfig serSerializationConfig) throws WebApplicationException, ResponseProcessingException {
        return post(path, request, JobSvcResource.class, clazz, serSerializationConfig);
    }
    @Override
    public <T> T post(URI url, Object request, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return post(url, request, JobSvcResource.class, clazz);
    }
    @Override
    public <T> T post(String path, Object request, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return post(path, request, JobSvcResource.class, clazz);
    }

    @Override
    public <T> T post(URI url, Object request, Class<T> clazz, SerializationConfig serializationConfig, Map<ResourceSerializer.FilterExpressionType, Object> filters) throws WebApplicationException, ResponseProcessingException {
        return post(url, request, JobSvcResource.class, clazz, serializationConfig, filters);
    }

    @Override
    public <R extends Resource, T> T get(URI url, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return get(url, JobSvcResource.class, clazz);
    }

    @Override
    public <T> T post(URI url, Object request, Class<T> clazz, SerializationConfig serializationConfig) throws WebApplicationException, ResponseProcessingException {
        return post(url, request, JobSvcResource.class, clazz, serializationConfig);
    }

    @Override
    public <T> T post(String path, Object request, Class<T> clazz, SerializationConfig serializationConfig, Map<ResourceSerializer.FilterExpressionType, Object> filters) throws WebApplicationException, ResponseProcessingException {
        return post(path, request, JobSvcResource.class, clazz, serializationConfig, filters);
    }

    @Override
    public boolean needsUpdate(Object target) {

        // Stale when the parent says so. Otherwise an Updatable target is stale when it is not up
        // to date, and a collection of Updatable items is stale when any item is not up to date.
        // An empty collection stays current, since anyMatch on an empty stream is false.
        boolean update = super.needsUpdate(target);
        if (!update) {

            if (target instanceof Updatable) {

                update = !((Updatable)target).isUpToDate();
            }
            if (target instanceof Collection &&
                    Updatable.class.isAssignableFrom(GenericsHelper.getItemType(target.getClass()))) {

                // When the target is both Updatable and such a collection, this result overwrites
                // the previous one.
                update = ((Collection<Updatable>)target).stream().anyMatch((e) -> { return e.isUpToDate() ? false : true; });
            }
        }
        return update;
    }
    @Override
    public <T> T delete(URI path, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return delete(path, JobSvcResource.class, clazz);
    }

    /**
     * Each of these helpers goes through getJobService, so a stale cache is refetched before the
     * call.
     */
    public Collection<Software> getSoftware() {
        return getJobService().getSoftware();
    }

    public SoftwareRegistry getSoftwareRegistry() {
        return getJobService().getSoftwareRegistry();
    }

    public Software getSoftware(String id) {
        // Returns null when no software has that id.
        return (Software) getJobService().lookupSoftwareById(id).orElse(null);
    }

    public RemoteJob addJob(final Software sw, final String id, final Map<String, String> cmdLineArg, final URI workDir
            , final Map<String, String> envvars, final Duration walltime, final Map<String, String> osvars) {

        // The leading argument of the service call is always null here.
        return getJobService().addJob(null, sw, id, cmdLineArg, workDir, envvars, walltime, osvars);
    }

    public RemoteJob startJob(RemoteJob job) {
        return getJobService().startJob(job);
    }

    public RemoteJob cancelJob(RemoteJob job) {
        return getJobService().cancelJob(job);
    }

    public RemoteJob pauseJob(RemoteJob job) {
        return getJobService().pauseJob(job);
    }

    public RemoteJob getJob(RemoteJob job) {
        // Looks up by the job's id, so a null job throws NullPointerException.
        return getJobService().getJob(job.getId());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
