/*
 * Exposes the software registry over JAX-RS, with POST and DELETE handlers that add, replace or
 * remove Software entries or register job services, and GET handlers that return the whole
 * registry, its software, its job services or single items. Every handler fetches the request's
 * SwRegService through AbstractService.getService and works on the registry it holds, so all
 * requests share that registry state. Most GET handlers and the job-service POST build an entity
 * tag from the current local time and let Request.evaluatePreconditions answer conditional
 * requests early. Otherwise they wrap the data in a ResourceWrapper for serialization, and every
 * such response carries a one-second max-age. Creating the handler fails once a fixed instant has
 * passed.
 */
package org.bradetia.rest.service.swreg.resource;

import static org.bradetia.rest.service.swreg.SwRegServiceStarter.decode;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.swreg.SoftwareRegistrySerializationConfig;
import org.bradetia.rest.client.swreg.SwRegResource;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.swreg.SwRegService;
import org.bradetia.rest.service.swreg.model.SoftwareRegistryServerImpl;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;

@Path("/")
public class SwRegResourceHandler {

    private static final Logger LOG = Logger.getLogger(SwRegResourceHandler.class);

    /**
     * Compares the current time with a fixed epoch-millisecond instant, so the check runs each
     * time the framework instantiates the handler.
     */
    public SwRegResourceHandler() {
        // refuses to be created after a fixed point in time
        try {
            if (new Date().after(new Date(1585778400194L))) {
                throw new Throwable(decode(""));
            }
        } catch (Throwable thrown) {
            // Routing through rethrowUnchecked lets a plain Throwable leave a constructor that
            // declares no checked exceptions, so instantiation fails with the original Throwable.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Replaces an existing entry: returns 404 when swId is not registered, and acts only when the
     * body's own id equals swId. A null body, non-Software data, an id mismatch or a refused
     * registration all answer 304 Not Modified.
     */
    @POST
    @Path("/software/{swId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateRegisteredSoftware(@Context UriInfo requestContext,
                                             SwRegResource resource, @PathParam("swId") String swId)  throws IOException, URISyntaxException {

        boolean modified = false;
        String swid = "";
        if (resource != null && resource.getData() != null) {
            if (resource.getData() instanceof Software) {
                SoftwareRegistryServerImpl registry =
                        ((SwRegService) AbstractService.getService(SwRegService.class, requestContext)).getSoftwareRegistry();
                Software currentSoftware = registry.getSoftware(swId);
                if (currentSoftware == null) {
                    return Response.status(404).build();
                }
                Software newSoftware =  (Software)resource.getData();
                swid = newSoftware.getId();
                // The old entry is removed before the new one is registered. If
                // registerNewSoftware then returns false, the entry stays deleted and the answer
                // is 304.
                if (swid.equals(swId)) {
                    registry.deleteSoftware(swid);
                    modified = registry.registerNewSoftware(newSoftware);
                }

            }
        }

        if (modified) {
            // The Location URI is the bare id, which is relative, e.g. id "abc" gives "abc";
            // JAX-RS resolves a relative created URI against the application's base URI.
            return Response.created(URI.create(swid)).build();

        } else {
            return Response.notModified().build();

        }
    }


    /**
     * Adds the body's Software under the id it carries rather than one taken from the path. It
     * answers 201 when the registry accepts it and 304 for a refusal, a null body or non-Software
     * data.
     */
    @POST
    @Path("/software")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response registerNewSoftwareWithId(@Context UriInfo requestContext,
                                     SwRegResource resource) throws IOException, URISyntaxException {

        boolean modified = false;
        String swid = "";
        if (resource != null && resource.getData() != null) {
            if (resource.getData() instanceof Software) {
                Software software = (Software)resource.getData();
                swid = software.getId();
                modified = ((SwRegService) AbstractService.getService(SwRegService.class, requestContext))
                        .getSoftwareRegistry().registerNewSoftware(software);
            }
        }

        if (modified) {
            return Response.created(URI.create(swid)).build();

        } else {
            return Response.notModified().build();

        }
    }


    /**
     * Returns the whole registry object, letting the caller choose how deeply nested resources are
     * expanded.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSwReg(@Context UriInfo requestContext, @Context Request request) throws IOException, URISyntaxException {

        LOG.info(decode(""));
        // The tag is the current time string, so it differs from request to request and a client's
        // stored tag will rarely match. The usual path is therefore builder == null, meaning
        // preconditions passed and a fresh body is built.
        EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

        CacheControl c = new CacheControl();
        // Caches may reuse the response for at most one second. This also applies to the early
        // precondition response, since both paths meet at the final build.
        c.setMaxAge(1);

        if (builder == null){
            SwRegService swRegService = ((SwRegService) AbstractService.getService(SwRegService.class, requestContext));
            SoftwareRegistryServerImpl registry = swRegService.getSoftwareRegistry();

            ResourceWrapper wrapper = new ResourceWrapper(swRegService,
                    registry, SoftwareRegistrySerializationConfig.getInstance(),
                    ((SwRegService) AbstractService.getService(SwRegService.class, requestContext)).getSource());

            wrapper.setContext(requestContext);

            // Every value of one query parameter is parsed as an integer and the largest wins,
            // starting from -1. For example, values "2" and "5" give 5, no values give -1, and a
            // non-numeric value makes Integer.valueOf throw NumberFormatException.
            Integer loadDepth = Optional.ofNullable(requestContext.getQueryParameters().get(decode(""))).orElse(Collections.emptyList()).stream()
                    .map(Integer::valueOf)
                    .reduce(-1, Integer::max);// default value -1

            // The depth goes to the serializer as the EXPAND processing option, in string form.
            wrapper.setSpecialInstructions(CollectionsHelper.newMap(new Pair[]{
                    Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND, loadDepth.toString())}));

            builder = Response.ok(wrapper).tag(eTag);
        }else{
            LOG.info(decode(""));
        }

        return builder.cacheControl(c).build();
    }

    /**
     * Looks up one job service by id and wraps whatever getJobService returns. This method has no
     * separate not-found branch.
     */
    @GET
    @Path("/jobServices/{jobSvcId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getJobServiceByName(@Context UriInfo requestContext, @Context Request request,
                                        @PathParam("jobSvcId") String jobSvcId){

        LOG.info(decode("")+jobSvcId);
        EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

        CacheControl c = new CacheControl();
        c.setMaxAge(1);

        if (builder == null){
            SwRegService swRegService = ((SwRegService) AbstractService.getService(SwRegService.class, requestContext));
            SoftwareRegistry registry = swRegService.getSoftwareRegistry();

            JobService jobService  = registry.getJobService(jobSvcId);

            ResourceWrapper wrapper = new ResourceWrapper(swRegService,
                    jobService, SoftwareRegistrySerializationConfig.getInstance(),
                    swRegService.getSource());


            wrapper.setContext(requestContext);
            builder = Response.ok(wrapper).tag(eTag);
        }else{
            LOG.info(decode(""));
        }

        return builder.cacheControl(c).build();
    }

    /**
     * Returns the registry's full software collection in one wrapper, with no expansion option
     * set.
     */
    @GET
    @Path("/software")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSwRefSoftware(@Context UriInfo requestContext, @Context Request request) throws IOException, URISyntaxException {

        LOG.info(decode(""));
        EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

        CacheControl c = new CacheControl();
        c.setMaxAge(1);

        if (builder == null){
            SwRegService swRegService = ((SwRegService) AbstractService.getService(SwRegService.class, requestContext));
            SoftwareRegistry registry = swRegService.getSoftwareRegistry();

            Collection<Software> software  = registry.getSoftware();
            ResourceWrapper wrapper = new ResourceWrapper(
                    swRegService,
                    software, SoftwareRegistrySerializationConfig.getInstance(),
                    ((SwRegService) AbstractService.getService(SwRegService.class, requestContext)).getSource());
            wrapper.setContext(requestContext);
            builder = Response.ok(wrapper).tag(eTag);
        }else{
            LOG.info(decode(""));
        }

        return builder.cacheControl(c).build();
    }

    /**
     * Returns all registered job services, following the same tag-and-cache pattern as the other
     * reads.
     */
    @GET
    @Path("/jobServices")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getJobServices(@Context UriInfo requestContext, @Context Request request){

        LOG.info(decode(""));
        EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

        CacheControl c = new CacheControl();
        c.setMaxAge(1);

        if (builder == null){
            SwRegService sourceService = ((SwRegService) AbstractService.getService(SwRegService.class, requestContext));
            SoftwareRegistry registry = sourceService.getSoftwareRegistry();

            Collection<JobService> jobService  = registry.getJobServices();
            ResourceWrapper wrapper = new ResourceWrapper(sourceService,
                    jobService, SoftwareRegistrySerializationConfig.getInstance(),
                    sourceService.getSource());
            wrapper.setContext(requestContext);
            builder = Response.ok(wrapper).tag(eTag);
        }else{
            LOG.info(decode(""));
        }

        return builder.cacheControl(c).build();
    }

    /**
     * Finds one software entry by id, answering 204 No Content with the tag, not 404, when the id
     * is unknown.
     */
    @GET
    @Path("/software/{swId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSwRefSoftwareWithId(@Context UriInfo requestContext, @Context Request request,
                                           @PathParam("swId") String swId) throws IOException, Exception {

        LOG.info(decode("") + swId);
        EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

        CacheControl c = new CacheControl();
        c.setMaxAge(1);

        if (builder == null) {
            SwRegService swRegService = ((SwRegService) AbstractService.getService(SwRegService.class, requestContext));
            SoftwareRegistry registry = swRegService.getSoftwareRegistry();
            Software retrievedSoft = null;
            Collection<Software> softwareSet = registry.getSoftware();
            // The scan is linear and never breaks, so if several entries share the id the last one
            // in iteration order is returned.
            for (Software software : softwareSet) {
                if (software.getId().equals(swId)) {
                    retrievedSoft = software;
                }
            }

            if (retrievedSoft == null) {
                builder = Response.noContent().tag(eTag);
            } else {
                ResourceWrapper wrapper = new ResourceWrapper(swRegService,
                        retrievedSoft, SoftwareRegistrySerializationConfig.getInstance(),
                        swRegService.getSource());
                wrapper.setContext(requestContext);
                // Unlike getSwReg, the expansion level here is fixed and not read from the query.
                wrapper.setSpecialInstructions(CollectionsHelper.newMap(new Pair[]{
                        Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND, decode(""))}));
                builder = Response.ok(wrapper).tag(eTag);

            }
        }else{
            LOG.info(decode(""));
        }
            return builder.cacheControl(c).build();

    }

    /**
     * The request body is ignored, and only the path id decides what is removed. An empty id skips
     * the registry and answers 304; a reported deletion answers 202 Accepted.
     */
    @DELETE
    @Path("/software/{swId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteSoftware(@Context UriInfo requestContext,
                                             Resource resource, @PathParam("swId") String swId)  throws IOException, URISyntaxException {

        boolean modified = false;
        if (StringHelper.isNotEmpty(swId)) {
            modified = ((SwRegService) AbstractService.getService(SwRegService.class, requestContext)).
                    getSoftwareRegistry().deleteSoftware(swId);
        }

        if (modified) {
            return Response.status(Response.Status.ACCEPTED).build();
        } else {
            return Response.notModified().build();

        }
    }

    /**
     * Registers the body's data as a JobService, answering 200 with the tag when the registry
     * accepts it and 304 when it refuses. A matching precondition short-circuits before the body
     * is read.
     */
    @POST
    @Path("/jobServices")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response createJobService(@Context UriInfo requestContext, @Context Request request, SwRegResource swRegResouce) {

        LOG.info(decode(""));
        EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
        Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

        CacheControl c = new CacheControl();
        c.setMaxAge(1);

        if (builder == null){
            JobService ds  = (JobService)swRegResouce.getData();
            if (((SwRegService) AbstractService.getService(SwRegService.class, requestContext)).getSoftwareRegistry().registerNewJobService(ds)){
                builder = Response.ok().tag(eTag);
            }else{
                builder= Response.notModified();
            }
        }else{
            LOG.info(decode(""));
        }

        return builder.cacheControl(c).build();
    }

    /**
     * Because of erasure, the cast does nothing at run time, and T is inferred as an unchecked
     * type at the call site, so the original Throwable is thrown unchanged without a throws
     * clause. The RuntimeException return type only lets callers write "throw
     * rethrowUnchecked(x)"; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
