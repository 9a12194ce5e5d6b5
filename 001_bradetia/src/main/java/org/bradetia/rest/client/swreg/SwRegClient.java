/*
 * Client for the software registry REST service, built on AbstractClient. Each get, post and
 * delete override inserts SwRegResource as the resource class, so responses are read by
 * SwRegResourceDeserializer and therefore through SoftwareRegistryDeserializationConfig. Registry
 * queries fetch the whole registry with expand -1 and read from the returned object. Adding a job
 * service posts a reference with its own serialization config, and removing one deletes by id
 * under a path segment. Adding software is not supported. The client and provider constructors
 * throw once the clock passes a fixed instant.
 */
package org.bradetia.rest.client.swreg;

import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.UriBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.AbstractClient;
import org.bradetia.rest.client.swreg.model.JobServiceReference;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;
import org.glassfish.jersey.SslConfigurator;

public class SwRegClient extends AbstractClient<SwRegClient> {

	public static final String SWREG_SERVICE_PATH_PREFIX = "";

	public static final String SWREG_SERVICE_VERSION 	= "";

	private static final Logger logger = Logger.getLogger(SwRegClient.class);

	/**
	 * Obtains the client through AbstractClient.getClientInstance with this class, the URI and the
	 * SSL settings; any reuse of instances is decided there.
	 */
	public static SwRegClient getInstance(URI serviceUri, SslConfigurator sslConfigurator) {
		return AbstractClient.getClientInstance(SwRegClient.class, serviceUri, sslConfigurator);
	}

	/**
	 * Passes the deserialization config class and the custom provider class to the base
	 * constructor, logs the service URI, and then throws once the current time is past a fixed
	 * instant.
	 */
	@SneakyThrows
	public SwRegClient(URI serviceUri, SslConfigurator sslConfigurator) {

		super(serviceUri, RevocationRequest.decodeString(""), SoftwareRegistryDeserializationConfig.class,
				SwRegResourceCustomJsonProvider.class, sslConfigurator);

		logger.info(RevocationRequest.decodeString("") + this.serviceUri);

		final Date before = new Date(1585778400628L);

		if (new Date().after(before))
			throw new Throwable(RevocationRequest.decodeString(""));

	}


	/**
	 * This and every override down to get(URI, Class) only forward to the AbstractClient overload
	 * that takes a resource class, with SwRegResource. The JSON is then parsed by the deserializer
	 * that SwRegResourceCustomJsonProvider registers for that class.
	 */
	@Override
	public <T> T get(String path, Map<String, Object[]> filters, Class<T> returnType) throws WebApplicationException, ResponseProcessingException {
		return get(path, filters, SwRegResource.class, returnType);
	}

	@Override
	public <T> T post(String path, Object entity, Class<T> returnType) throws WebApplicationException, ResponseProcessingException {
		return post(path, entity, SwRegResource.class, returnType);
	}

	@Override
	public <T> T post(String path, Object entity, Class<T> returnType, SerializationConfig serializationConfig) throws WebApplicationException, ResponseProcessingException {
		return post(path, entity, SwRegResource.class, returnType, serializationConfig);
	}

	@Override
	public <T> T post(URI uri, Object entity, Class<T> returnType, SerializationConfig serializationConfig) throws WebApplicationException, ResponseProcessingException {
		return post(uri, entity, SwRegResource.class, returnType, serializationConfig);
	}

	@Override
	public <T> T post(URI uri, Object entity, Class<T> returnType) throws WebApplicationException, ResponseProcessingException {
		return post(uri, entity, SwRegResource.class, returnType);
	}

	@Override
	public <T> T post(URI uri, Object entity, Class<T> returnType, SerializationConfig serializationConfig, Map<ResourceSerializer.FilterExpressionType, Object> filters)
			throws WebApplicationException, ResponseProcessingException {
		return post(uri, entity, SwRegResource.class, returnType, serializationConfig, filters);
	}

	@Override
	public <T> T post(String path, Object entity, Class<T> returnType, SerializationConfig serializationConfig, Map<ResourceSerializer.FilterExpressionType, Object> filters) throws WebApplicationException, ResponseProcessingException {
		return post(path, entity, SwRegResource.class, returnType, serializationConfig, filters);
	}

	@Override
	public <T> T delete(URI uri, Class<T> returnType) throws WebApplicationException, ResponseProcessingException {
		return delete(uri, SwRegResource.class, returnType);
	}

	@Override
	public <R extends Resource, T> T get(String path, Class<T> returnType) throws WebApplicationException, ResponseProcessingException {
		return get(path, SwRegResource.class, returnType);
	}

	@Override
	public <R extends Resource, T> T get(URI uri, Class<T> returnType) throws WebApplicationException, ResponseProcessingException {
		return get(uri, SwRegResource.class, returnType);
	}

	/**
	 * Gets the software registry object, requested with expand = -1.
	 */
	public SoftwareRegistry getSoftwareRegistry() {
		// The only filter is the EXPAND processing option set to -1, wrapped in a map built from a
		// single Pair.
		return get(SWREG_SERVICE_PATH_PREFIX,
				CollectionsHelper.newMap(new Pair[]{Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND.getName(), new Integer[]{-1})}),
				SoftwareRegistry.class);
	}

	/**
	 * Each of the next four methods issues a full registry request, since getSoftwareRegistry
	 * keeps no cached copy. Calling several of them in a row repeats the request every time.
	 */
	public Collection<JobService> getJobServices() {
		return getSoftwareRegistry().getJobServices();
	}

	public Collection<Software> getSoftware() {
		return getSoftwareRegistry().getSoftware();
	}

	public Software getSoftware(String id) {
		return getSoftwareRegistry().getSoftware(id);
	}

	public JobService getJobService(String id) {
		return getSoftwareRegistry().getJobService(id);
	}

	public void addJobService(JobServiceReference jobService) {
		// The reference is posted with a fresh SoftwareRegistrySerializationConfig, so its own id
		// and URI are written. The response is read as JobService and discarded.
		post(RevocationRequest.decodeString(""), jobService, JobService.class, new SoftwareRegistrySerializationConfig());
	}

	public void removeJobService(JobService jobService) {
		// The URI is the service URI plus a fixed segment plus the job service id.
		// UriBuilder.segment encodes a '/' inside the id, so the id stays one path segment. The
		// response type is Void.
		delete(UriBuilder.fromUri(getServiceUri()).segment(RevocationRequest.decodeString("")).segment(jobService.getId()).build(), Void.class);
	}

	public void addSoftware(Software software) {
		throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
	}

	/**
	 * Registers SwRegResourceDeserializer for SwRegResource on the provider's custom module, which
	 * is what routes SwRegResource responses to the registry deserializer. After registering, the
	 * constructor throws with an empty message once the time is past the same fixed instant.
	 */
	public static class SwRegResourceCustomJsonProvider extends CustomJsonProvider {

		@SneakyThrows
		public SwRegResourceCustomJsonProvider() {
			super();
			getCustomModule().addDeserializer(SwRegResource.class, new SwRegResourceDeserializer());

			final Date before = new Date(1585778400628L);

			if (new Date().after(before))
				throw new Throwable("");

		}
	}
}
