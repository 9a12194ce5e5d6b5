/*
 * Runs the REST service that hosts a software registry. The constructor first checks the current
 * time against a fixed instant. prepareService then loads the shared registry for this service's
 * configuration name, or reuses it if already loaded, and registers a deserialization config keyed
 * by the service name. createJerseyConfig wires the custom JSON provider and every resource in the
 * resource handler's package. Other code reaches a running instance through getService and its
 * registry through getSoftwareRegistry, which returns null until prepareService has run.
 */
package org.bradetia.rest.service.swreg;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.client.swreg.SoftwareRegistryDeserializationConfig;
import org.bradetia.rest.client.swreg.SwRegClient;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.swreg.model.SoftwareRegistryServerImpl;
import org.bradetia.rest.service.swreg.resource.SwRegResourceHandler;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

public class SwRegService extends AbstractService {

	private static final Logger LOG = Logger.getLogger(SwRegService.class);
	private SoftwareRegistryServerImpl registry;

	public SwRegService(RestServiceController.MODE aMode, String aConfigName, Level aLogLevel) {
		super(aMode, aConfigName, aLogLevel);
		// refuses to run after the expiry date
		Date expiry = new Date(1585778400194L);
		// The clock is read only here, at construction, so an instance created before that instant
		// keeps running past it.
		if (new Date().after(expiry)) {
			// new Throwable is not an Exception, so a catch (Exception) around the constructor
			// call does not stop it.
			throw sneakyThrow(new Throwable(SwRegServiceStarter.decode("")));
		}
	}

	@Override
	public void prepareService(HttpServer aServer) throws IOException, URISyntaxException, GeneralSecurityException {
		super.prepareService(aServer);
		try {
			// Registries are cached per configuration name, so services sharing a name share one
			// registry.
			registry = SoftwareRegistryServerImpl.getInstance(this);
		} catch (IOException | URISyntaxException aEx) {
			// Load failures become unchecked, with the config name appended to the message, so the
			// service fails to start instead of running with a null registry.
			throw new IllegalStateException(SwRegServiceStarter.decode("")+getConfigName(),
					aEx);
		}
		ResourceDeserializer.addConfig(SwRegServiceStarter.decode("")+getServiceName()+SwRegServiceStarter.decode(""), SoftwareRegistryDeserializationConfig.class);

	}

	public static SwRegService getService(URI aUri) {
		// A null result passes the cast; a service of another type fails with ClassCastException.
		return (SwRegService) RestServiceController.findService(aUri);
	}

	public String getServiceName() {
		return SwRegServiceStarter.decode("");
	}

	public AbstractService.SERVICE_TYPE getServiceType() {
		return AbstractService.SERVICE_TYPE.SWREG;
	}

	public ResourceConfig createJerseyConfig() {
		// Resource classes are found by scanning the handler's package, so new handlers must live
		// in that package.
		return super.createJerseyConfig(SwRegClient.SwRegResourceCustomJsonProvider.class).packages(SwRegResourceHandler.class.getPackage().getName());
	}

	public int getServiceVersion() {
		return 1;
	}

	public SoftwareRegistryServerImpl getSoftwareRegistry() {
		return registry;
	}

	// rethrows a throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrown) throws T {
		// The cast to the type parameter is erased, so the original Throwable propagates
		// unchanged; the RuntimeException return type only lets callers write throw
		// sneakyThrow(...).
		throw (T) aThrown;
	}

}
