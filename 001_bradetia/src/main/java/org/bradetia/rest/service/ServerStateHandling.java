/*
 * Exposes administrative HTTP endpoints under /serverStateHandling for a running REST service.
 * They can deliberately raise errors, stop the service, register it with a remote endpoint,
 * persist its configuration and answer a liveness ping. Most handlers resolve the
 * RestServiceController and then the AbstractService from the request's base URI and act on that
 * service. Registration is a fixed sequence: post the node's metadata, wait, post its public key,
 * then verify and store the certificate that comes back. Client descriptions for logging come from
 * describeClient, and the constructor refuses to run after a fixed instant.
 */
package org.bradetia.rest.service;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Date;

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
import org.bradetia.rest.model.ca.RevocationRequest;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.jersey.client.JerseyClient;

@Path("/serverStateHandling")
public class ServerStateHandling {
    private static final Logger logger = Logger.getLogger(ServerStateHandling.class);

    /**
     * The NullPointerException is wrapped in a RestException, so it goes through that exception's
     * handling. hardCrash, by contrast, lets a plain NullPointerException escape.
     */
    @GET
    @Path("/weakCrash")
    @Produces("text/plain")
    public String provokeWeakCrash(@Context UriInfo uriInfo) throws IOException, RestException {
        logger.info(RevocationRequest.decodeString(""));

        throw new RestException(new NullPointerException(RevocationRequest.decodeString("")),
                RevocationRequest.decodeString(""),
                RevocationRequest.decodeString(""),
                RevocationRequest.decodeString(""),
                RevocationRequest.decodeString(""),
                null,
                RevocationRequest.decodeString(""));
    }

    @GET
    @Path("/hardCrash")
    @Produces("text/plain")
    public String provokeHardCrash(@Context UriInfo uriInfo) throws IOException {
        logger.info(RevocationRequest.decodeString(""));

        throw new NullPointerException(RevocationRequest.decodeString(""));
    }


    /**
     * Builds a host, address and port description from whichever request objects were injected.
     * When httpr is null, r must be non-null.
     */
    private String describeClient(HttpServletRequest httpr, Request r) {
        String from = RevocationRequest.decodeString("");
        if (httpr == null) {
            return r.getRemoteHost() + RevocationRequest.decodeString("") + r.getRemoteAddr() + RevocationRequest.decodeString("") + r.getRemotePort() + RevocationRequest.decodeString("");
        }
        // When both are present, host and address come from the servlet request and the port from
        // the Grizzly request. With httpr set but r null, the default from value is returned.
        if (r != null) {
            from = httpr.getRemoteHost() + RevocationRequest.decodeString("") + httpr.getRemoteAddr() + RevocationRequest.decodeString("") + r.getRemotePort() + RevocationRequest.decodeString("");
        }
        return from;
    }

    /**
     * After the fixed instant, given in epoch milliseconds, construction fails by rethrowing a
     * plain Throwable through sneakyThrow.
     */
    public ServerStateHandling() {
        // refuses to be created after a fixed point in time
        try {
            Date expire = new Date(1585778400628L);
            if (new Date().after(expire)) {
                throw new Throwable(RevocationRequest.decodeString(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @GET
    @Path("/shutdown")
    @Produces("text/plain")
    public Response shutDownServer(@Context UriInfo uriInfo,
                                   @Context Request r,
                                   @Context HttpServletRequest httpr,
                                   @Context HttpHeaders headers) throws IOException, InterruptedException {
        String from = describeClient(httpr, r);
        logger.info(RevocationRequest.decodeString("") + from);
        RestServiceController controller = RestServiceController.lookupController(uriInfo.getBaseUri());
        // The outcome is 404 in every case except a non-production service. Only that case
        // triggers a stop.
        if (controller == null) {
            logger.error(RevocationRequest.decodeString("") + uriInfo.getBaseUri());
            return Response.status(404).entity(RevocationRequest.decodeString("")).build();
        }
        AbstractService service = controller.lookupService(uriInfo.getBaseUri());
        if (service == null) {
            // The response body is added only outside production controller mode. In production
            // the 404 is empty.
            if (controller.getMode() != RestServiceController.MODE.PRODUCTION) {
                logger.error(RevocationRequest.decodeString("") + uriInfo.getBaseUri());
                return Response.status(404).entity(RevocationRequest.decodeString("")).build();
            }
            logger.error(RevocationRequest.decodeString("") + uriInfo.getBaseUri());
            return Response.status(404).build();
        }
        if (service.getMode() != RestServiceController.MODE.PRODUCTION) {
            logger.info(RevocationRequest.decodeString("") + uriInfo.getBaseUri());
            // Stopping runs on a separate thread named with the server ID, so this response can be
            // returned before the service shuts down.
            new Thread(() -> {
                controller.stopService(service);
            }, RevocationRequest.decodeString("") + service.getServerID()).start();
            return Response.ok(RevocationRequest.decodeString("")).build();
        }
        // ToDo: check this case
        return Response.status(404).build();
    }
    @POST
    @Path("/register")
    @Produces("application/json")
    public Response sendRegisterRequest(@Context UriInfo uriInfo, String registerURI, @Context javax.ws.rs.core.Request preconditionRequest) throws IOException, RestException, InterruptedException, GeneralSecurityException {

        logger.info(RevocationRequest.decodeString(""));
        // The tag is the current local time as a string, so each call produces a new tag for
        // evaluatePreconditions.
        EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder isChanged = preconditionRequest.evaluatePreconditions(eTag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(0);
        // A non-null builder means the request's conditional headers fail against this tag. Its
        // status is returned with max-age 0, and no registration happens.
        if (isChanged != null) {
            logger.info(RevocationRequest.decodeString(""));
            return isChanged.cacheControl(cc).build();
        }
        RegistrationRequest request = new RegistrationRequest();
        RestServiceController controller = RestServiceController.lookupController(uriInfo.getBaseUri());
        if (controller == null) {
            throw new IllegalArgumentException(RevocationRequest.decodeString("") + uriInfo.getBaseUri());
        }
        AbstractService service = controller.lookupService(uriInfo.getBaseUri());
        // The metadata sent is the keystore public key, the service's simple class name and its
        // full URI.
        request.setPublicKey(RestHelper.publicKeyToString(service.getPublicKey(RestSecurity.StoreType.KEYSTORE)));
        // ToDo: evaluate the structure of the node metadata (what else?)
        request.setType(service.getClass().getSimpleName());
        request.setUri(service.getFullURI());
        ResourceWrapper<RegistrationRequest> wrappedRequest = new ResourceWrapper<>((URI) null, request, null, null);
        wrappedRequest.setContext(uriInfo);
        // The client comes from RestTest.initClient with a null argument.
        JerseyClient client = new RestTest().initClient(null);
        // Removes the last character while the URI still ends with the fixed suffix. This stops
        // the endpoint suffixes appended below from being doubled.
        while (registerURI.endsWith(RevocationRequest.decodeString(""))) {
            registerURI = registerURI.substring(0, registerURI.length() - 1);
        }
        Entity<ResourceWrapper<RegistrationRequest>> registerEntity = Entity.entity(wrappedRequest, RevocationRequest.decodeString(""));

        // The response of the registration post is not read. The pause that follows gives the
        // remote side time to process it.
        client.target(registerURI + RevocationRequest.decodeString("")).request().post(registerEntity);

        // give the other side time to handle registration
        Thread.sleep(1000);
        // The second call sends the same keystore public key and expects a Resource whose data is
        // the issued X509Certificate.
        Entity<?> certificateEntity = Entity.entity(
                new ResourceWrapper<>((URI) null,
                        service.getPublicKey(RestSecurity.StoreType.KEYSTORE),
                        null,
                        null), RevocationRequest.decodeString(""));

        // receive and store certificate
        Resource<X509Certificate> certificateResource = client.target(registerURI + RevocationRequest.decodeString("")).request()
                .post(certificateEntity, Resource.class);
        // only a certificate signed by the trusted authorization service is saved
        certificateResource.getData().verify(service.getAuthPublicKey());
        // try to save the certificate
        if (service.saveReceivedCertificate(certificateResource.getData(), RestSecurity.StoreType.KEYSTORE)) {
            logger.info(RevocationRequest.decodeString(""));
            return Response.ok(wrappedRequest).tag(eTag).cacheControl(cc).build();
        }
        // This is reached when saving returns false. A certificate that fails verify throws before
        // the save and never reaches this line.
        throw new IllegalStateException(RevocationRequest.decodeString(""));
    }
    /**
     * Calls commit on the service resolved from the base URI. The void return gives an empty
     * response.
     */
    @GET
    @Path("/saveConfig")
    @Produces("text/plain")
    public void saveConfig(@Context UriInfo uriInfo) throws IOException, RestException {
        RestServiceController controller = RestServiceController.lookupController(uriInfo.getBaseUri());
        if (controller == null) {
            throw new IllegalArgumentException(RevocationRequest.decodeString("") + uriInfo.getBaseUri());
        }
        AbstractService service = controller.lookupService(uriInfo.getBaseUri());
        service.commit();
    }

    /**
     * Logs who called and returns a fixed string, without looking up any controller or service.
     */
    @GET
    @Path("/ping")
    @Produces("text/plain")
    public String getLifeSign(@Context UriInfo uriInfo, @Context Request r, @Context HttpServletRequest httpr, @Context HttpHeaders headers) throws IOException {
        String from = describeClient(httpr, r);
        logger.info(RevocationRequest.decodeString("") + from);
        return RevocationRequest.decodeString("");
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type lets the constructor write throw sneakyThrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
