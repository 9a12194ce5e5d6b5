/*
 * Exposes administrative operations on a running REST service under /serverStateHandling: a
 * liveness ping, a delayed shutdown, two forced-crash endpoints, a configuration commit and
 * certificate registration with an authority. Most handlers resolve a RestServiceController from
 * the request's base URI, then the AbstractService mounted there, so each call acts on whichever
 * service received it. Registration runs in a fixed order. It posts a registration request to the
 * given authority URI, then asks for a certificate, verifies it against the service's
 * authorization key, and stores it in the service's keystore.
 */
package org.bradetia.rest.service;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.exception.RestException;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.base.test.RestTest;
import org.bradetia.rest.model.ca.RegistrationRequest;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.jersey.client.JerseyClient;

@Path("/serverStateHandling")
public class ServerStateHandling {

	private static final Logger log = Logger.getLogger(ServerStateHandling.class);

	private String extractRemoteDetails(HttpServletRequest httpReq, org.glassfish.grizzly.http.server.Request req) {
		String remoteDetails = "<unknown source>";
		if (httpReq == null) {
			String remoteHost = req.getRemoteHost();
			String remoteAddr = req.getRemoteAddr();
			int remotePort = req.getRemotePort();
			remoteDetails = remoteHost + " (" + remoteAddr + ":" + remotePort + ")";
		}
		else {
			if (req != null) {
				String remoteHost = httpReq.getRemoteHost();
				String remoteAddr = httpReq.getRemoteAddr();
				int remotePort = req.getRemotePort();
				remoteDetails = remoteHost + " (" + remoteAddr + ":" + remotePort + ")";
			}
		}
		return remoteDetails;
	}

	/**
	 * Answers 404 when no controller or service is found, and also when the service runs in
	 * PRODUCTION mode, so production services do not reveal this endpoint. Otherwise the stop runs
	 * on its own thread, which lets this response return while the service is being stopped.
	 */
	@GET
	@Path("/shutdown")
	@Produces({TEXT_PLAIN})
	public Response shutDownServer(@Context UriInfo info, @Context org.glassfish.grizzly.http.server.Request req, @Context HttpServletRequest httpReq, @Context HttpHeaders headers) throws IOException, InterruptedException {

		String remoteDetails = extractRemoteDetails(httpReq, req);

		log.info("shutdown command received from " + remoteDetails);

		RestServiceController rsc = RestServiceController.lookupController(info.getBaseUri());
		if (rsc == null) {
			log.error("no controller for service: " + info.getBaseUri());
			return Response.status(404).entity("No such service").build();
		} else {
			AbstractService service = rsc.lookupService(info.getBaseUri());
			if (service == null) {
				// With no service found, the controller's mode decides the 404 body:
				// non-production callers get the "No such service" text, production callers an
				// empty 404.
				if (rsc.getMode() != RestServiceController.MODE.PRODUCTION) {
					log.error("no such service: " + (info.getBaseUri()));
					return Response.status(404).entity("No such service").build();
				} else {
					log.error("shutdown not permitted in PRODUCTION mode for service: " + (info.getBaseUri()));
					return Response.status(404).build();
				}
			} else {
				if (service.getMode() != RestServiceController.MODE.PRODUCTION) {
					log.info("shutdown command received - initiating service shutdown " + info.getBaseUri());
					// The thread name carries the server ID, so the stopping thread can be told
					// apart in thread dumps.
					new Thread(() -> {
						rsc.stopService(service);
					}, "Shutdown-Service " + service.getServerID()
					).start();

					return Response.ok("Server is shutting down...").build();

				} else {
					return Response.status(404).build();
				}

			}
		}
	}

	/**
	 * Logs the caller's origin and always returns the same fixed status text, without touching any
	 * controller or service.
	 */
	@GET
	@Path("/ping")
	@Produces({TEXT_PLAIN})
	public String getLifeSign(@Context UriInfo info, @Context org.glassfish.grizzly.http.server.Request req, @Context HttpServletRequest httpReq, @Context HttpHeaders headers) throws IOException {

		String remoteDetails = extractRemoteDetails(httpReq, req);

		log.info("ping command received from " + remoteDetails);

		return "Status: OK";
	}

	@GET
	@Path("/hardCrash")
	@Produces({TEXT_PLAIN})
	public String provokeHardCrash(@Context UriInfo info) throws IOException {
		log.info("Hard crash command received");
		// This unchecked exception is not caught here, so the JAX-RS runtime decides what the
		// client receives.
		throw new NullPointerException("forced exception to provoke crash");
	}

	@GET
	@Path("/weakCrash")
	@Produces({TEXT_PLAIN})
	public String provokeWeakCrash(@Context UriInfo info) throws IOException, RestException {
		log.info("weak crash command received");

		// The thrown RestException carries a NullPointerException as its cause, together with
		// fixed strings including "404" and "10032".
		throw new RestException(new NullPointerException("forced exception to simulated crash"),
				"404", "10032", 
				"This is an intended hard test crash. You do not need to do anything else.", "http://doc", null, "Expected crash"
				);
	}
	
        
	/**
	 * The request body is the authority's base URI. Preconditions are checked first; if the
	 * client's conditional headers already decide the answer, no registration takes place.
	 */
	@POST
	@Path("/register")
	@Produces({APPLICATION_JSON})
	public Response sendRegisterRequest(@Context UriInfo info, String uri, @Context javax.ws.rs.core.Request request) throws IOException, RestException, InterruptedException, GeneralSecurityException {
		log.info("Send register request command received.");

		// The tag is built from the current time, so it changes from call to call.
		EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);
		CacheControl cc = new CacheControl();
		cc.setMaxAge(0); // Cached resource is stale immediately.
		
		if (builder == null) {
			RegistrationRequest regRequest = new RegistrationRequest();
			RestServiceController rsc = RestServiceController.lookupController(info.getBaseUri());

			if (rsc == null) {
				throw new IllegalArgumentException("no service controller available for " + info.getBaseUri());
			} else {
				AbstractService service = rsc.lookupService(info.getBaseUri());
				String keyStr = RestHelper.publicKeyToString(service.getPublicKey(RestSecurity.StoreType.KEYSTORE));
				regRequest.setPublicKey(keyStr);
				regRequest.setType(service.getClass().getSimpleName());
				regRequest.setUri(service.getFullURI());

				ResourceWrapper wrapper = new ResourceWrapper((URI) null, regRequest, null, null);
				wrapper.setContext(info);
				
				JerseyClient client = new RestTest().initClient(null);

				while (uri.endsWith("/")) {
					uri = uri.substring(0, uri.length() - 1);
				}
				Entity entity = Entity.entity(wrapper, MediaType.APPLICATION_JSON);
				// The reply to the register post is not read; the one-second pause comes before
				// the certificate request.
				client.target(uri + "/register").request().post(entity);
				Thread.sleep(1000);

				Entity publicKeyEntity = Entity.entity(new ResourceWrapper((URI) null, service.getPublicKey(RestSecurity.StoreType.KEYSTORE), null, null), MediaType.APPLICATION_JSON);
				Resource response1 = (Resource) client.target(uri + "/getCertificate").request().post(publicKeyEntity, Resource.class);

				// verify throws GeneralSecurityException if the authorization key did not sign the
				// certificate, and the exception leaves the method before anything is saved.
				X509Certificate cert = (X509Certificate) response1.getData();
				cert.verify(service.getAuthPublicKey()); // only a certificate signed by the trusted authorization service is saved
				// On success, the client gets the wrapped registration request, tagged with the
				// eTag and marked stale immediately. If saving fails, an IllegalStateException is
				// thrown instead.
				if (service.saveReceivedCertificate(cert, RestSecurity.StoreType.KEYSTORE)) {
					log.info("certificate exchanged");
					builder = Response.ok(wrapper).tag(eTag);
					return builder.cacheControl(cc).build();
				} else {
					throw new IllegalStateException("could not exchange certificate");
				}

			}
		}else{
			log.info("Resource has been cached.");
			return builder.cacheControl(cc).build();
		}

	}

	/**
	 * Commits the service's state. A void JAX-RS method sends no body, so the client gets 204 No
	 * Content.
	 */
	@GET
	@Path("/saveConfig")
	@Produces({TEXT_PLAIN})
	public void saveConfig(@Context UriInfo info) throws IOException, RestException {
		RestServiceController rsc = RestServiceController.lookupController(info.getBaseUri());
		if (rsc == null) {
			throw new IllegalArgumentException("no service controller available for " + info.getBaseUri());
		} else {
			AbstractService service = rsc.lookupService(info.getBaseUri());
			service.commit();
		}

	}
}
