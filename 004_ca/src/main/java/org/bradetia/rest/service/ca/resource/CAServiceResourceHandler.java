/*
 * Exposes the CA manager over JAX-RS at the root path. Public routes read the CA name and
 * revocation list, accept CSR submissions and return certificates, and administration routes list,
 * inspect, accept or deny CSRs and record revocations. Each handler finds the CAService, either by
 * base URI through the controller or by class and request context through AbstractService. Each
 * builds an entity tag from the current local time and lets the request evaluate its preconditions
 * against it. Only when that returns null does it do the work and answer OK with that tag. Every
 * response except getCertificates' not-found one carries a one-second max-age header.
 */
package org.bradetia.rest.service.ca.resource;

import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.ca.CAServiceSerializationConfig;
import org.bradetia.rest.model.ca.CertificateSigningRequest;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.ca.CAManager;
import org.bradetia.rest.service.ca.CAService;
import org.bradetia.rest.service.ca.expiry.ExpiryGuard;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

@Path("/")
public class CAServiceResourceHandler
{
    private static final Logger logger = Logger.getLogger(CAServiceResourceHandler.class);

    /**
     * JAX-RS creates resource instances per request by default, so under that lifecycle this
     * expiry check runs on every request.
     */
    @SneakyThrows
    public CAServiceResourceHandler()
    {
        // refuses to run after the built-in expiry date
        Date expiry = new Date(1585778400574L);
        if(new Date().after(expiry))
        {
            throw new Throwable(ExpiryGuard.decodeString(""));
        }
    }

    // its constructor declares Throwable (licence check); rethrown unchanged
    @SneakyThrows
    private static CertificateSigningRequest toCertificateSigningRequest(PKCS10CertificationRequest csr)
    {
        // Converts through the request's string form. Being free of declared checked exceptions,
        // this method can be called inside the stream lambda in adminGetCsrs.
        return new CertificateSigningRequest(RestSecurity.getCSRString(csr));
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getCaSvc(@Context UriInfo req, @Context Request request) throws IOException, Exception
    {
        logger.info(ExpiryGuard.decodeString(""));

        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        // evaluatePreconditions returns null when the request's conditional headers allow
        // processing. Otherwise it returns a ready builder, for example 304 or 412, which is sent
        // as is without the body.
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        // Max-age is in seconds, so a client may reuse this response for one second.
        cc.setMaxAge(1);

        if(rb == null)
        {
            String body;
            // This route resolves the service by class and request context, not by base URI as
            // most other routes do.
            CAService service = (CAService) AbstractService.getService(CAService.class, req);

            // The body is only the CA name, as plain text.
            body = service.getManager().getCaName();

            rb = Response.ok(body).tag(etag);
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }

        return rb.cacheControl(cc).build();
    }


    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/revocationList")
    public Response getRevocationList(@Context UriInfo req, @Context Request request) throws CRLException
    {
        logger.info(ExpiryGuard.decodeString(""));
        // The service is resolved before preconditions are evaluated, so the lookup happens even
        // when a precondition result is returned.
        CAService service = (CAService) RestServiceController.findService(req.getBaseUri());

        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(1);

        if(rb == null)
        {

            // The CRL's DER encoding is Base64-encoded and sent as the raw response bytes.
            byte[] body = Base64.encode(service.getManager().getRevocationList().getEncoded());

            new ResourceWrapper(service, body, new DefaultSerializationConfig(), service.getSource()).setContext(req);

            rb = Response.ok(body).tag(etag);
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }

        return rb.cacheControl(cc).build();
    }







    @POST
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/csrs")
    public Response postCertificateSigningRequest(@Context java.net.SocketAddress requestSocketAddress, @Context UriInfo req, @Context Request request, String csrString) throws IOException, Exception
    {
        logger.info(ExpiryGuard.decodeString(""));
        CAService service = (CAService) RestServiceController.findService(req.getBaseUri());

        // The CSR is parsed and stored before preconditions are evaluated, so it is kept even when
        // the reply is a precondition result.
        PKCS10CertificationRequest csr = RestSecurity.getCSR(csrString);

        BigInteger csrID = service.getManager().addCSR(csr);

        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(1);

        if(rb == null)
        {
            // Replies with the new CSR id in decimal, the form the administration routes take in
            // their path.
            rb = Response.ok(csrID.toString()).tag(etag);
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }

        return rb.cacheControl(cc).build();
    }

    /**
     * For administrators only
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/administration/csrs")
    public Response adminGetCsrs(@Context UriInfo req, @Context Request request) throws IOException, Exception
    {
        logger.info(ExpiryGuard.decodeString(""));

        CAService service = (CAService) RestServiceController.findService(req.getBaseUri());

        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(1);

        if(rb == null)
        {
            List<PKCS10CertificationRequest> csrList = service.getManager().getCSRs();

            // Each stored request becomes the model type through toCertificateSigningRequest, so
            // the CA serialisation config can render it as JSON.
            List<CertificateSigningRequest> csrs = csrList.stream()
            .map(csr ->
            {
                return toCertificateSigningRequest(csr);
            }).collect(Collectors.toList());

            // The wrapper bundles the list with the service, its serialisation config and source,
            // and it is given the request context before becoming the entity.
            ResourceWrapper rw = new ResourceWrapper(service, csrs, CAServiceSerializationConfig.getInstance(), service.getSource());

            rw.setContext(req);

            rb = Response.ok(rw).tag(etag);
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }

        return rb.cacheControl(cc).build();
    }

    /**
     * For administrators only
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/administration/certificates/{id}")
    public Response adminGetCertificate(@Context UriInfo req, @Context Request request, @PathParam("id") BigInteger certID) throws IOException, Exception
    {
        logger.info(ExpiryGuard.decodeString(""));

        CAService service = (CAService) RestServiceController.findService(req.getBaseUri());

        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(1);

        if(rb == null)
        {
            // Only the historical store is consulted here, unlike getCertificates, which tries
            // pending certificates first.
            X509Certificate cert = service.getManager().getHistoricalCertificate(certID);
            
            ResourceWrapper rw = new ResourceWrapper(service, cert, new DefaultSerializationConfig(), service.getSource());

            rw.setContext(req);

            rb = Response.ok(rw).tag(etag);
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }

        return rb.cacheControl(cc).build();
    }


    /**
     * For administrators only
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/administration/certificates")
    public Response adminGetCertificates(@Context UriInfo req, @Context Request request) throws IOException, Exception
    {
        logger.info(ExpiryGuard.decodeString(""));

        CAService service = (CAService) RestServiceController.findService(req.getBaseUri());
        
        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(1);
        
        if(rb == null)
        {
            // Pending ids come first and historical ids are appended to the same list, so a
            // certificate in both stores appears twice.
            List<BigInteger> certList = service.getManager().getPendingCertificateIds();
            
            certList.addAll(service.getManager().getHistoricalCertificateIds());
            
            List<String> certs = (List<String>) certList.stream().map(certID ->
            {
                // Ids are sent as decimal strings, matching the BigInteger path parameter of the
                // certificate routes.
                return certID.toString();
            }).collect(Collectors.toList());
            
            ResourceWrapper rw = new ResourceWrapper(service, certs, CAServiceSerializationConfig.getInstance(), service.getSource());
            
            rw.setContext(req);
            
            rb = Response.ok(rw).tag(etag);
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }
        
        return rb.cacheControl(cc).build();
    }



    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/certificates/{certID}")
    public Response getCertificates(@Context UriInfo req, @Context Request request, @PathParam("certID") BigInteger certID) throws IOException, Exception
    {
        logger.info(ExpiryGuard.decodeString(""));

        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(1);

        if(rb == null)
        {
            CAService service = (CAService) AbstractService.getService(CAService.class, req);

            // Pending certificates are tried first and the historical store only as a fallback.
            // When neither has the id, a bare 404 goes out without tag or cache header.
            X509Certificate cert = service.getManager().getPendingCertificate(certID);
            
            if(cert == null)
            {
                cert = service.getManager().getHistoricalCertificate(certID);
            }
            
            if(cert == null)
            {
                return Response.status(404).build();
            }

            ResourceWrapper rw = new ResourceWrapper(service, cert, new DefaultSerializationConfig(), service.getSource());
            
            rw.setContext(req);
            
            rb = Response.ok(rw).tag(etag);
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }

        return rb.cacheControl(cc).build();
    }

    /**
     * For administrators only
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/administration/csrs/{id}")
    public Response adminGetCsr(@Context UriInfo req, @Context Request request, @PathParam("id") BigInteger csrID) throws IOException, Exception
    {
        logger.info(ExpiryGuard.decodeString(""));

        CAService service = (CAService) RestServiceController.findService(req.getBaseUri());

        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(1);

        if(rb == null)
        {
            // The CSR is looked up by the id issued by postCertificateSigningRequest.
            PKCS10CertificationRequest csr = service.getManager().getCSR(csrID);

            CertificateSigningRequest csrObj = toCertificateSigningRequest(csr);

            ResourceWrapper rw = new ResourceWrapper(service, csrObj, CAServiceSerializationConfig.getInstance(), service.getSource());

            rw.setContext(req);

            rb = Response.ok(rw).tag(etag);
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }

        return rb.cacheControl(cc).build();
    }


    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/administration/csrs/{id}")
    public Response adminHandleCSR(@Context UriInfo req, @Context Request request, @PathParam("id") BigInteger id, String acceptedOrDenied) throws IOException, Exception
    {
        logger.info(ExpiryGuard.decodeString(""));

        CAService service = (CAService) RestServiceController.findService(req.getBaseUri());

        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(1);

        if(rb == null)
        {
            CAManager manager = service.getManager();

            // Existence is checked first, so an unknown id gets a 404 that still carries the tag
            // and cache header.
            if(manager.getCSR(id) != null)
            {
                // Boolean.valueOf is true only for the text "true", ignoring case. For example
                // "TRUE" accepts, while "yes" or an empty body denies.
                if(Boolean.valueOf(acceptedOrDenied))
                {
                    manager.acceptCSR(id);

                    rb = Response.ok(ExpiryGuard.decodeString("")).tag(etag);
                }
                else
                {
                    manager.denyCSR(id);

                    rb = Response.ok(ExpiryGuard.decodeString("")).tag(etag);
                }
            }
            else
            {
                rb = Response.status(Status.NOT_FOUND).tag(etag);
            }
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }

        return rb.cacheControl(cc).build();
    }

 /**
     * For administrators only
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/administration/certificates/{certID}")
    public Response adminRevokeCert(@Context UriInfo req, @Context Request request, @PathParam("certID") BigInteger certID, RevocationRequest revoke) throws IOException, Exception
    {
        logger.info(ExpiryGuard.decodeString(""));

        EntityTag etag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder rb = request.evaluatePreconditions(etag);
        CacheControl cc = new CacheControl();
        cc.setMaxAge(1);

        if(rb == null)
        {
            CAService service = (CAService) RestServiceController.findService(req.getBaseUri());

            // The revocation entry is stored from the request body, and the reply is an empty 200
            // with the tag.
            service.getManager().addRevocationEntry(revoke);

            rb = Response.ok().tag(etag);
        }
        else
        {
            logger.info(ExpiryGuard.decodeString(""));
        }

        return rb.cacheControl(cc).build();
    }
}
