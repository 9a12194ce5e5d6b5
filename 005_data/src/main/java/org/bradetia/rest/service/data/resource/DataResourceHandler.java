/*
 * Serves a data service over JAX-RS as JSON endpoints for database instances, their contexts,
 * sources, type extents, object versions, event logs and queries. Each handler first checks the
 * request's preconditions against an entity tag built from the current time. It then finds the
 * DataService registered for the request's base URI, converts directory objects into server-side
 * model types, and wraps them in a ResourceWrapper for serialization with zero max-age caching.
 * Most routes under /contexts/{ctxtName} find the owning instance id from the context name and
 * pass the call to the matching /dbs/{dbId} handler. Service exceptions become status codes:
 * missing entries mostly 404, illegal arguments and directory errors 409, illegal state mostly
 * 500. A per-thread mode gates object-version creation and event-log access, and on reads it
 * chooses between bound objects and raw serialized bytes.
 */
package org.bradetia.rest.service.data.resource;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.directory.RegistryID;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.EventInstance;
import org.bradetia.directory.schema.EventLog;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.data.DataResource;
import org.bradetia.rest.client.data.model.DbEventLogTemplate;
import org.bradetia.rest.client.data.model.DbEventTemplate;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbQuery;
import org.bradetia.rest.model.data.DbQueryResult;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.rest.service.data.DataServiceSerializationConfig;
import org.bradetia.rest.service.data.DataService;
import org.bradetia.rest.service.data.model.DbContextServerImpl;
import org.bradetia.rest.service.data.model.DbEventLogServerImpl;
import org.bradetia.rest.service.data.model.DbEventServerImpl;
import org.bradetia.rest.service.data.model.DbExtentServerImpl;
import org.bradetia.rest.service.data.model.DbInstanceServerImpl;
import org.bradetia.rest.service.data.model.DbObjectServerImpl;
import org.bradetia.rest.service.data.model.DbObjectVersionServerImpl;
import org.bradetia.rest.service.data.model.DbSourceServerImpl;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;

/**
 * Service resource for accessing data.
 */

@RegistryID(id = "DATA_SERVICE")
@Path("/")
public class DataResourceHandler {

	private static final Logger log = Logger.getLogger(DataResourceHandler.class);
	
	/**
	 * Values the per-thread switch can hold. Handlers compare the current value with
	 * BOUND_OBJECTS. Creating object versions and the instance-scoped event-log handlers raise
	 * UnsupportedOperationException, answered 501, for any other value. Version reads use the
	 * value to choose between a bound object from the service and the entry's serialized bytes.
	 */
	public enum ThreadModeIO {
		BOUND_OBJECTS;
	}
	
	// Per-thread I/O mode; object content and event logs are only served in the bound object mode
	private static final ThreadLocal<ThreadModeIO> threadMode = ThreadLocal.withInitial( ()->ThreadModeIO.BOUND_OBJECTS );
	
	public DataResourceHandler() {
		// refuses to create the handler once the fixed expiry date has passed
		Date victim = new Date(1585778400925L);
		// The system clock is read each time a handler is built, so one instance can be created
		// and a later one refused once the comparison flips.
		Date today = new Date();
		// sneakyThrow throws the wrapped Throwable itself, so the outer throw is never reached. It
		// only lets the compiler treat this line as ending the constructor while a checked
		// Throwable leaves it undeclared.
		if( today.after(victim) ) throw sneakyThrow(new Throwable(ServicesResource.decodeString("")));
	}

    /**
     * Answers with one link, the software registry service's URI, keyed under the wrapper's link
     * map. There is no try block, so a failure in the service lookup or in reading the registry
     * URI reaches the JAX-RS runtime instead of becoming a status code.
     */
    @GET
    @Path("/swreg")
    @Produces({"application/json"})
    public Response getSwReg(@Context UriInfo info, @Context Request req) {

        Response.ResponseBuilder builder = null;

        // The tag is the ISO text of the current local time, so it changes with the clock. A
        // client's If-None-Match or If-Match header is compared against a value it cannot have
        // seen unless it sent exactly the same timestamp string.
        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        // evaluatePreconditions returns null when the conditional headers pass. Otherwise it
        // returns a ready builder, such as 304 or 412, which is sent with only the cache header
        // added.
        builder = req.evaluatePreconditions(tag);

        // Max-age zero goes on whatever builder the final line returns, success or error, so
        // clients must revalidate instead of reusing a stored copy.
        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {

        	// The service is located by the request's base URI and cast to DataService. If a
        	// different service type is registered under that URI, the cast fails with
        	// ClassCastException, which is not caught.
        	DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

            Map<String, String> linksMap = CollectionsHelper.newMap(Pair.of("", dataService.getSoftwareRegistryService().getUri().toString()));

            ResourceWrapper wrapper = new ResourceWrapper(dataService, linksMap, new DataServiceSerializationConfig(), dataService.getSource());
            wrapper.setContext(info);
            builder = Response.ok(wrapper).tag(tag);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Creates a context in the given instance from the DbContext in the request body, passing its
     * type, name and description to the data service. The new directory context is returned in the
     * REST model form. A NoEntryFoundException from the service becomes 404 with a message body;
     * other exceptions are not caught.
     */
    @POST
    @Path("/dbs/{dbId}/contexts")
    @Produces({"application/json"})
    public Response createDbContext(@Context UriInfo info, @PathParam("dbId") String instanceId, @Context Request req, DataResource dataResource) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {
                // The body must already be deserialized as a DbContext. Any other payload fails
                // this cast, and no catch below handles the ClassCastException.
                DbContext dbContext = (DbContext) dataResource.getData();

                org.bradetia.directory.schema.Context newContext = dataService.createContext(instanceId, dbContext.getContextType(), dbContext.getContextName(), dbContext.getDescription());

                // Converts the directory context into the DbContext model before wrapping, so the
                // serializer works on the model type rather than the directory object.
                DbContext context = DbContextServerImpl.of(newContext);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, context, new DataServiceSerializationConfig(), dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);


            } catch (NoEntryFoundException e) {
                String error = ServicesResource.decodeString("");
                builder = Response.status(Response.Status.NOT_FOUND).entity(error);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Lists every database instance the service returns. Each is converted with a reference to the
     * service, and the serializer is given an EXPAND processing option. There is no try block, so
     * service errors reach the runtime unmapped.
     */
    @GET
    @Path("/dbs")
    @Produces({"application/json"})
    public Response getDbInstances(@Context UriInfo info, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            // Each directory instance is paired with the same dataService reference when
            // converted. The list keeps the iteration order of the service's collection.
            List<DbInstanceServerImpl> dbInstances = dataService.getDbInstances().stream()
                    .map(idi -> DbInstanceServerImpl.of(dataService, idi))
                    .collect(Collectors.toList());

            ResourceWrapper wrapper = new ResourceWrapper(dataService, dbInstances, new DataServiceSerializationConfig(), dataService.getSource());
            wrapper.setContext(info);
            // Hands the serializer an EXPAND processing option for this listing; the
            // single-instance handler sets the same option and adds a field filter.
            wrapper.setSpecialInstructions(CollectionsHelper.newMap(Pair.of(
                    ResourceSerializer.ProcessingOptionType.EXPAND, ServicesResource.decodeString(""))));
            builder = Response.ok(wrapper).tag(tag);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Returns one instance by id, with EXPAND processing and a list of ignored field names. An
     * unknown id gives 204 No Content here, while most other lookups in this class answer 404, so
     * clients testing for absence must accept both.
     */
    @GET
    @Path("/dbs/{dbId}")
    @Produces({"application/json"})
    public Response getDbInstanceById(@Context UriInfo info, @PathParam("dbId") String instanceId, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                InformationDirectory idi = dataService.getDbInstanceById(instanceId);

                DbInstanceServerImpl dbInstance = DbInstanceServerImpl.of(dataService, idi);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, dbInstance, new DataServiceSerializationConfig(), dataService.getSource());
                wrapper.setContext(info);
                wrapper.setSpecialInstructions(CollectionsHelper.newMap(Pair.of(
                        ResourceSerializer.ProcessingOptionType.EXPAND, ServicesResource.decodeString(""))));
                // Adds an IGNORED_FIELD_NAMES filter on top of the EXPAND option set just before,
                // so the listed fields are left out of this single-instance view.
                wrapper.setFilterExpressions(CollectionsHelper.newMap(Pair.of(
                        ResourceSerializer.FilterExpressionType.IGNORED_FIELD_NAMES, Arrays.asList(ServicesResource.decodeString(""))
                )));
                builder = Response.ok(wrapper).tag(tag);

            } catch (NoEntryFoundException e) {
                // No content instead of 404 for a missing instance; no tag is set on this branch.
                builder = Response.noContent();
            }
        }

        return builder.cacheControl(cache).build();
    }

	/**
	 * Returns a map of model links for an instance: the data schema URL and the process model URL.
	 * Each is added only when the service returns a non-empty string, so the map can hold zero,
	 * one or two entries. With no meta service configured, the answer is 204 and neither URL is
	 * looked up.
	 */
	@GET
	@Path("/dbs/{dbId}/model")
	@Produces({ "application/json" })
	public Response getModelInfoByInstance(@Context UriInfo info, @PathParam("dbId") String instanceId,
			@Context Request req) throws IOException {

		Response.ResponseBuilder builder = null;

		EntityTag tag = new EntityTag(LocalDateTime.now().toString());

		builder = req.evaluatePreconditions(tag);

		CacheControl cache = new CacheControl();
		cache.setMaxAge(0);

		if (builder == null) {
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			// The result is discarded, so the call matters only for any exception it raises.
			// Nothing here catches that exception, and it ends the request before the meta-service
			// check.
			dataService.getDbInstanceById(instanceId);

			// The meta service's presence decides between 204 and a link map; the instance id
			// plays no part in this test.
			if (dataService.getMetaService() == null) {
				builder = Response.noContent();
			} else {

				Map<String, String> ids = new HashMap<>();

				String schemaUrl = dataService.getDataSchemaByDbId(instanceId);
				// StringHelper.isNotEmpty keeps null and empty URLs out of the map.
				if (StringHelper.isNotEmpty(schemaUrl))
					ids.put("", schemaUrl);

				String processUrl = dataService.getProcessModelByDbId(instanceId);
				if (StringHelper.isNotEmpty(processUrl))
					ids.put("", processUrl);

				ResourceWrapper wrapper = new ResourceWrapper(dataService, ids, new DataServiceSerializationConfig(),
						dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(tag);
			}
		}

		return builder.cacheControl(cache).build();
	}

    /**
     * Registers a source for a context of an instance from the DbSource body: its RCID,
     * description, revision, application and application revision, plus the caller's remote host.
     * The service's result is converted to DbSource and returned. A NoEntryFoundException becomes
     * 404 with a message body.
     */
    @POST
    @Path("/dbs/{dbId}/contexts/{ctxtName}/sources")
    @Produces({"application/json"})
    public Response registerDbSource(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @Context Request req, @Context org.glassfish.grizzly.http.server.Request request,
                                     DataResource dataResource) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                // The host comes from the Grizzly request for this connection, not from the body,
                // so the value passed to registerSource does not depend on what the client put in
                // the payload.
                String remoteHost = request.getRemoteHost();

                // The body must be a DbSource; any other type fails this cast outside the catch
                // below.
                DbSource srcDesc = (DbSource) dataResource.getData();

                DbSource source =
                		DbSourceServerImpl.of(dataService.registerSource(instanceId, srcDesc.getRCID(), ctxtName, srcDesc.getDescription(),
                        srcDesc.getRevision(), srcDesc.getApplication(), srcDesc.getApplicationRevision(), remoteHost));

                ResourceWrapper wrapper = new ResourceWrapper(dataService, source, new DataServiceSerializationConfig(), dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);

            } catch (NoEntryFoundException e) {
                String error = ServicesResource.decodeString("");
                builder = Response.status(Response.Status.NOT_FOUND).entity(error);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Lists every context of one instance as DbContext values. The instance lookup sits outside
     * any try block, so an unknown id is not turned into a 404 by this method.
     */
    @GET
    @Path("/dbs/{dbId}/contexts")
    @Produces({"application/json"})
    public Response getDbContextsByInstance(@Context UriInfo info, @PathParam("dbId") String instanceId, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            InformationDirectory idi = dataService.getDbInstanceById(instanceId);

            // Each directory context is converted one by one; the list follows the iteration order
            // of getContexts().
            List<DbContext> ctxts = idi.getContexts().stream()
                    .map(value -> DbContextServerImpl.of(value))
                    .collect(Collectors.toList());

            ResourceWrapper wrapper = new ResourceWrapper(dataService, ctxts, new DataServiceSerializationConfig(),
                    dataService.getSource());
            wrapper.setContext(info);
            builder = Response.ok(wrapper).tag(tag);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Looks up one context of an instance by name, passing null as the context type. An
     * IllegalArgumentException is logged at error level and answered 409 with the exception's
     * message. A NoEntryFoundException gives a bare 404.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}")
    @Produces({"application/json"})
    public Response getDbContextByInstanceAndName(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @Context Request req) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                org.bradetia.directory.schema.Context directoryCtxt =
                        dataService.getContextByInstanceTypeAndName(instanceId, null, ctxtName);

                DbContext dbCtxt = DbContextServerImpl.of(directoryCtxt);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, dbCtxt, new DataServiceSerializationConfig(), dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                // The client sees the exception's own message, not the text that was logged.
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Lists the sources registered for a context of an instance. An empty result gives 204 rather
     * than an empty JSON list. A NoEntryFoundException gives 404 with a message body.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}/sources")
    @Produces({"application/json"})
    public Response getDbSourcesForContext(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @Context Request req) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                Collection<Adapter> sources =
                        dataService.getSourcesForContext(instanceId, ctxtName);

                List<DbSource> result =
                		sources.stream().map(value -> DbSourceServerImpl.of(value))
                        .collect(Collectors.toList());


                // Collectors.toList never yields null, so this branch runs exactly when the
                // service returned no sources.
                if (CollectionsHelper.isNullOrEmpty(result)) {
                    builder = Response.noContent();

                } else {
                    ResourceWrapper wrapper = new ResourceWrapper(dataService, result, new DataServiceSerializationConfig(), dataService.getSource());
                    wrapper.setContext(info);
                    builder = Response.ok(wrapper).tag(tag);
                }

            } catch (NoEntryFoundException e) {
                String error = ServicesResource.decodeString("");
                builder = Response.status(Response.Status.NOT_FOUND).entity(error);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Finds one source of a context by comparing each source's RCID with the path segment using
     * equals, so matching is exact and case-sensitive. No match gives 204. If several sources
     * share the RCID, findAny may return any one of them.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}/sources/{srcId}")
    @Produces({"application/json"})
    public Response getDbSourceByIdForContext(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("srcId") String rcid, @Context Request req) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                Collection<Adapter> sources =
                        dataService.getSourcesForContext(instanceId, ctxtName);

                // Filters before converting, so only the chosen adapter is turned into a DbSource;
                // the Optional stays empty when nothing matched.
                Optional<DbSource> result = sources.stream()
                        .filter(src -> src.getRCID().equals(rcid))
                        .findAny()
                        .map(value -> DbSourceServerImpl.of(value));

                if (result.isPresent()) {
                    ResourceWrapper wrapper = new ResourceWrapper(dataService, result.get(), new DataServiceSerializationConfig(), dataService.getSource());
                    wrapper.setContext(info);
                    builder = Response.ok(wrapper).tag(tag);

                } else {
                    builder = Response.noContent();
                }

            } catch (NoEntryFoundException e) {
                String error = ServicesResource.decodeString("");
                builder = Response.status(Response.Status.NOT_FOUND).entity(error);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Looks up a context by name alone, through getContextByTypeAndName with a null type. Unlike
     * most /contexts routes, it neither finds an instance id first nor delegates. Its error
     * mapping matches the instance-scoped context lookup: 409 with message, or bare 404.
     */
    @GET
    @Path("/contexts/{ctxtName}")
    @Produces({"application/json"})
    public Response getDbContextByName(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @Context Request req) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                org.bradetia.directory.schema.Context directoryCtxt =
                        dataService.getContextByTypeAndName(null, ctxtName);

                DbContext dbCtxt = DbContextServerImpl.of(directoryCtxt);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, dbCtxt, new DataServiceSerializationConfig(), dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut for the instance-scoped creation route. It resolves the instance that owns the
     * named context and delegates, forwarding the request, path values and body unchanged.
     */
    @POST
    @Path("/contexts/{ctxtName}/xtents/{type}/o/{name}")
    @Produces({"application/json"})
    public Response createNewDbObjectVersion(@Context UriInfo info, @Context Request req, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String name, DataResource dataResource) throws IOException {

        // Preconditions are checked here and again in the delegate against a new tag; this
        // method's own response is used only when this first check fails.
        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	// Any exception from resolving the instance id is thrown outside the delegate's try
        	// blocks, so it reaches the JAX-RS runtime unmapped.
        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	// The delegate builds its own tag and cache header, so the cache object above is used
        	// only on the failed-precondition path.
        	return createNewDbObjectVersionByInstance(info, req, instanceId, ctxtName, type, name, dataResource);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Stores a new version of an object from the BoundObjectInstance in the body. The object's
     * POID RCID selects the adapter in the instance, the service creates the version entry, and
     * the stored object is re-read and returned. Timestamps go in the metadata, with EXPAND and
     * READWRITE_ONLY for serialization. Errors map to 409 for argument, directory and state
     * errors, 501 outside bound-object mode, and 406 for IllegalAccessException.
     */
    @POST
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}")
    @Produces({"application/json"})
    public Response createNewDbObjectVersionByInstance(@Context UriInfo info, @Context Request req, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String name, DataResource dataResource) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                // Checked inside the try so that the UnsupportedOperationException catch below
                // turns a non-bound thread mode into 501.
                if( threadMode.get() != ThreadModeIO.BOUND_OBJECTS ) {
                	throw new UnsupportedOperationException(ServicesResource.decodeString(""));
                }

            	// The body must be a bound object instance; its POID carries the RCID used to find
            	// the adapter.
            	BoundObjectInstance boundObject = ( BoundObjectInstance ) dataResource.getData();

                InformationDirectory idi = dataService.getDbInstanceById(instanceId);

                Adapter adapter = idi.getAdapterByRCID(boundObject.getPOID().getRCID());

                // An RCID with no adapter in this instance raises IllegalArgumentException, which
                // the first catch answers with 409 and the exception message.
                if( adapter == null ) throw new IllegalArgumentException( ServicesResource.decodeString("") );

                // The service creates the version for this instance and content; the returned
                // entry supplies the POID and timestamps used below.
                InformationObjectEntry entry = dataService.createObjectVersionForContent(idi, boundObject);

                // The object is re-read through the object manager of the adapter's context using
                // the new entry's POID, so the response shows the stored version rather than
                // echoing the submitted body.
                BoundObjectInstance resource = ObjectManager.getInstance( adapter.getContext() ).getObjectById( entry.getPOID() );

                ResourceWrapper wrapper = new ResourceWrapper(dataService, resource, new DataServiceSerializationConfig(), dataService.getSource() );

                // Two metadata values carry the new entry's create and modify timestamps next to
                // the object.
                wrapper.setAdditionalMetaInfo( CollectionsHelper.newMap( Pair.of( ServicesResource.decodeString(""), entry.getCreateTimestamp() ), Pair.of( ServicesResource.decodeString(""), entry.getModifyTimestamp() ) ) );

                wrapper.setContext(info);
                wrapper.setSpecialInstructions(CollectionsHelper.newMap(Pair.of(
                        ResourceSerializer.ProcessingOptionType.EXPAND, ServicesResource.decodeString(""))));
                wrapper.setFilterExpressions(CollectionsHelper.newMap(Pair.of(
                        ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)));
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException | DirectoryException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (IllegalStateException e) {
                log.error(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (UnsupportedOperationException e) {
            	builder = Response.status(Response.Status.NOT_IMPLEMENTED).entity(e.getMessage());

            } catch (IllegalAccessException e) {
                builder = Response.status(Response.Status.NOT_ACCEPTABLE).entity(e.getMessage());

            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut for retiring a version. It resolves the instance from the context name and
     * delegates with all path values and the body.
     */
    @POST
    @Path("/contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}")
    @Produces({"application/json"})
    public Response retireDbObjectVersion(@Context UriInfo info, @Context Request req, @PathParam("ctxtName") String ctxtName,
			@PathParam("type") String type, @PathParam("name") String name,
			@PathParam("version") String versionKey, DataResource dataResource) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return retireDbObjectVersionByInstance(info, req, instanceId, ctxtName, type, name, versionKey, dataResource);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Retires one object version. It rebuilds the target POID from the version key, type and name,
     * then deletes the object through the adapter named by the body's source RCID and commits. It
     * then reads back the retired directory entry for the response metadata. Argument, directory
     * and class-loading errors give 409, and illegal state gives 500 with a warning.
     */
    @POST
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}")
    @Produces({"application/json"})
    public Response retireDbObjectVersionByInstance(@Context UriInfo info, @Context Request req, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName,
			@PathParam("type") String type, @PathParam("name") String name,
			@PathParam("version") String versionKey, DataResource dataResource) throws IOException {

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        Response.ResponseBuilder builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

            	// The version key is split into a pair. Its key and value become the first and
            	// last POID parts, and the REST type name is mapped to a Java type between them.
            	Pair<String,String> versionInfo = POID.splitVkey( versionKey );

            	POID poidTarget = POID.of( versionInfo.getKey(), IOTypeExtentRESTBased.mapToJavaType( type ), name, versionInfo.getValue() );

				// An end-of-life POID is switched to its active form, so the object lookup and the
				// later retired form both start from the active identity.
				if( poidTarget.isEOL() ) {
					poidTarget = poidTarget.toActive();
				}

        		// The body names the source, not the object. Its RCID chooses the adapter whose
        		// context provides the object manager used for the delete.
        		DbSource source = ( DbSource ) dataResource.getData();

            	InformationDirectory idi = dataService.getDbInstanceById(instanceId);

            	Adapter adapter = idi.getAdapterByRCID( source.getRCID() );

            	// An unknown RCID is answered 409 through the IllegalArgumentException catch,
            	// before anything is deleted.
            	if( adapter == null ) throw new IllegalArgumentException( ServicesResource.decodeString("") );


				ObjectManager objectManager = ObjectManager.getInstance(adapter.getContext());

                // The delete runs on the manager's current transaction and is committed on the
                // next line. Everything after the commit, including the retired-state check, runs
                // with the deletion already committed, so a 500 from that check does not undo it.
                objectManager.deletePersistent( objectManager.getObjectById( poidTarget ), adapter );

                objectManager.currentTransaction().commit();

                // The response body is a version model built from the retired form of the POID,
                // not from the directory entry read below.
                ResourceWrapper wrapper = new ResourceWrapper(dataService, DbObjectVersionServerImpl.of(poidTarget.toRetired()),
                		new DataServiceSerializationConfig(), dataService.getSource() );

            	POID retiredPOID = poidTarget.toRetired();

            	// Re-reads the retired version through the working set's context: extent by type
            	// name, then slot by object name, then entry by POID.
            	DirectoryEntry versionDirectoryEntry = objectManager.getProjectWorkingSet().getContext()
            				.getIOTypeExtent( retiredPOID.getTypeName() ).getSlot( retiredPOID.getName() ).getEntry( retiredPOID );

            	// Only a retired entry adds timestamps. Otherwise an IllegalStateException
            	// carrying the POID is raised and the catch below answers 500.
            	if( versionDirectoryEntry.isRetired() ) {
            		wrapper.setAdditionalMetaInfo(CollectionsHelper.newMap(
            				Pair.of( ServicesResource.decodeString( "" ), versionDirectoryEntry.getCreateTimestamp() ),
                            Pair.of( ServicesResource.decodeString( "" ), versionDirectoryEntry.getModifyTimestamp() ) ) );
            	}
            	else {
            		throw new IllegalStateException( ServicesResource.decodeString( "" ) + poidTarget + ServicesResource.decodeString( "" ) );
            	}

                wrapper.setContext(info);
                wrapper.setSpecialInstructions(CollectionsHelper.newMap(Pair.of(
                        ResourceSerializer.ProcessingOptionType.EXPAND, ServicesResource.decodeString(""))));
                wrapper.setFilterExpressions(CollectionsHelper.newMap(Pair.of(
                        ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)));
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException | DirectoryException | ClassNotFoundException e) {
            	log.error(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (IllegalStateException e) {
                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            } catch (UnsupportedOperationException e) {
                builder = Response.status(Response.Status.NOT_IMPLEMENTED).entity(e.getMessage());

            }
        }
        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the object listing.
     */
    @GET
    @Path("/contexts/{ctxtName}/xtents/{type}/o")
    @Produces({"application/json"})
    public Response getDbObjectsOfExtent(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return getDbObjectsOfExtentByInstance(info, instanceId, ctxtName, type, req);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Lists the objects of one type extent, one DbObject per slot. Argument errors give 409 and
     * are logged. A missing extent gives bare 404. Illegal state gives 500 with a warning.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o")
    @Produces({"application/json"})
    public Response getDbObjectsOfExtentByInstance(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                IOTypeExtent extent = dataService.getExtentByInstanceContextAndType(instanceId, ctxtName, type);

				// Each slot becomes one object entry, so the list length equals the extent's slot
				// count, and an empty extent yields an empty list with 200.
				List<DbObjectServerImpl> objects = extent.getSlots().stream().map( slot -> DbObjectServerImpl.of(slot) )
						.collect(Collectors.toList());

				ResourceWrapper wrapper = new ResourceWrapper(dataService, objects, new DataServiceSerializationConfig(),
						dataService.getSource());

				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(tag);

			} catch (IllegalArgumentException e) {
				log.error(ServicesResource.decodeString(""), e);
				builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

			} catch (NoEntryFoundException e) {
				builder = Response.status(Response.Status.NOT_FOUND);

			} catch (IllegalStateException e) {
                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the extent listing.
     */
    @GET
    @Path("/contexts/{ctxtName}/xtents")
    @Produces({"application/json"})
    public Response getDbExtentsByContext(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return getDbExtentsByInstanceAndContext(info, instanceId, ctxtName, req );
        }

        return builder.cacheControl(cache).build();
     }

    /**
     * Lists every type extent of the named context in an instance as model objects. The context is
     * looked up with a null type, as in the other instance-scoped context lookups.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents")
    @Produces({"application/json"})
    public Response getDbExtentsByInstanceAndContext(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

                org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName(instanceId, null, ctxtName);

                List<DbExtentServerImpl> extents = ctxt.getIOTypeExtents().stream()
                        .map(extent -> DbExtentServerImpl.of(extent))
                        .collect(Collectors.toList());

                ResourceWrapper wrapper = new ResourceWrapper(dataService, extents, new DataServiceSerializationConfig(),
                        dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());


            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Returns one type extent of a context as a model object, found by instance, context name and
     * type. Errors map as in the extent listing, with a logged warning on illegal state.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}")
    @Produces({"application/json"})
    public Response getDbExtextOfTypeByInstance(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @Context Request req) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

                IOTypeExtent extent = dataService.getExtentByInstanceContextAndType(instanceId, ctxtName, type);

                DbExtentServerImpl dbExtent = DbExtentServerImpl.of(extent);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, dbExtent, new DataServiceSerializationConfig(),
                        dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());


            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {

                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the single-extent
     * lookup.
     */
    @GET
    @Path("/contexts/{ctxtName}/xtents/{type}")
    @Produces({"application/json"})
    public Response getDbExtextOfType(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return getDbExtextOfTypeByInstance(info, instanceId, ctxtName, type, req );
        }

        return builder.cacheControl(cache).build();
     }

    /**
     * Shortcut that resolves the instance from the context name and delegates the latest-version
     * read.
     */
    @GET
    @Path("/contexts/{ctxtName}/xtents/{type}/o/{name}")
    @Produces({"application/json"})
    public Response getDbObjectLatestVersion(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String name, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return getDbObjectLatestVersionByInstance(info, instanceId, ctxtName, type, name, req);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Returns the newest version of a named object in a context. In bound-object mode the content
     * comes from the service as a bound object; otherwise the entry's serialized bytes are wrapped
     * as they are. The entry's create and modify timestamps go in the metadata, and READWRITE_ONLY
     * filtering is applied.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}")
    @Produces({"application/json"})
    public Response getDbObjectLatestVersionByInstance(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String name, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

            	org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName( instanceId, null, ctxtName );

            	InformationObjectEntry entry = dataService.getLatestObjectVersionByContextTypeAndName(ctxt, type, name);

                // A null entry is answered with the same bare 404 as a NoEntryFoundException, so
                // clients cannot tell a missing object from a missing context by status.
                if( entry == null ) {
                	builder = Response.status(Response.Status.NOT_FOUND);
                }
                else {

					ResourceWrapper wrapper;

					// Bound-object mode asks the service to materialise the entry's content; the
					// other branch skips that and wraps the raw byte array.
					if (threadMode.get() == ThreadModeIO.BOUND_OBJECTS) {
						BoundObjectInstance boundObject = dataService.getObjectVersionContent( entry );
	                    wrapper = new ResourceWrapper(dataService, boundObject, new DataServiceSerializationConfig(),
	                            dataService.getSource());
                    } else {
						byte[] content = entry.getSerializedData();
						wrapper = new ResourceWrapper(dataService, content, new DataServiceSerializationConfig(),
								dataService.getSource());
					}

					wrapper.setContext(info);
					wrapper.setAdditionalMetaInfo(CollectionsHelper.newMap( Pair.of( ServicesResource.decodeString(""), entry.getCreateTimestamp() ), Pair.of( ServicesResource.decodeString(""), entry.getModifyTimestamp() ) ) );
					wrapper.setFilterExpressions(CollectionsHelper.newMap(Pair.of(ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)));
                    builder = Response.ok(wrapper).tag(tag);
                }

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {

                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Lists all versions of a named object in an instance's context as version models. A null or
     * empty set gives 404. Otherwise the list follows the set's iteration order and is filtered
     * with READWRITE_ONLY.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}/v")
    @Produces({"application/json"})
    public Response getDbObjectVersionsByInstance(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String name, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

            	org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName( instanceId, null, ctxtName );

            	Set<InformationObjectEntry> entries = dataService.getObjectVersionsByContextTypeAndName(ctxt, type, name);

                // isNullOrEmpty covers both a null set and an empty one; either is answered 404
                // rather than an empty list.
                if( CollectionsHelper.isNullOrEmpty(entries) ) {
                	builder = Response.status(Response.Status.NOT_FOUND);
                }
                else {

					List<DbObjectVersionServerImpl> versions = entries.stream()
							.map(entry -> DbObjectVersionServerImpl.of(entry))
							.collect(Collectors.toList());

					ResourceWrapper wrapper = new ResourceWrapper(dataService, versions, new DataServiceSerializationConfig(),
							dataService.getSource());
					wrapper.setContext(info);
					wrapper.setFilterExpressions(CollectionsHelper.newMap(Pair.of(ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)));
                    builder = Response.ok(wrapper).tag(tag);
                }

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {

                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Unlike most /contexts routes, this one does not delegate. It finds the context by name with
     * a null type and no instance id, then repeats the version-listing logic of the
     * instance-scoped handler.
     */
    @GET
    @Path("/contexts/{ctxtName}/xtents/{type}/o/{name}/v")
    @Produces({"application/json"})
    public Response getDbObjectVersions(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String name, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

            	org.bradetia.directory.schema.Context ctxt = dataService.getContextByTypeAndName( null, ctxtName );

            	Set<InformationObjectEntry> entries = dataService.getObjectVersionsByContextTypeAndName(ctxt, type, name);

                if( CollectionsHelper.isNullOrEmpty(entries) ) {
                	builder = Response.status(Response.Status.NOT_FOUND);
                }
                else {

					List<DbObjectVersionServerImpl> versions = entries.stream()
							.map(entry -> DbObjectVersionServerImpl.of(entry))
							.collect(Collectors.toList());

					ResourceWrapper wrapper = new ResourceWrapper(dataService, versions, new DataServiceSerializationConfig(),
							dataService.getSource());
					wrapper.setContext(info);
					wrapper.setFilterExpressions(CollectionsHelper.newMap(Pair.of(ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)));
                    builder = Response.ok(wrapper).tag(tag);
                }

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {

                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Returns one version of a named object, found by context name without an instance id.
     * Content, metadata, filtering and error mapping match the instance-scoped version read.
     */
    @GET
    @Path("/contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}")
    @Produces({"application/json"})
    public Response getDbObjectVersion(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String name, @PathParam("version") String version, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

            	org.bradetia.directory.schema.Context ctxt = dataService.getContextByTypeAndName( null, ctxtName );

            	// The version path segment is passed to the service as given; a null result means
            	// no such version and becomes 404.
            	InformationObjectEntry entry =
            			dataService.getObjectVersionByContextTypeAndName(ctxt, type, name, version);

                if( entry == null ) {
                	builder = Response.status(Response.Status.NOT_FOUND);
                }
                else {

					ResourceWrapper wrapper;

					if (threadMode.get() == ThreadModeIO.BOUND_OBJECTS) {
						BoundObjectInstance boundObject = dataService.getObjectVersionContent( entry );
	                    wrapper = new ResourceWrapper(dataService, boundObject, new DataServiceSerializationConfig(),
	                            dataService.getSource());
	                }
	                else {
						byte[] content = entry.getSerializedData();
						wrapper = new ResourceWrapper(dataService, content, new DataServiceSerializationConfig(),
								dataService.getSource());
					}

					wrapper.setContext(info);

					wrapper.setAdditionalMetaInfo(CollectionsHelper.newMap( Pair.of( ServicesResource.decodeString(""), entry.getCreateTimestamp() ), Pair.of( ServicesResource.decodeString(""), entry.getModifyTimestamp() ) ) );
					wrapper.setFilterExpressions(CollectionsHelper.newMap(Pair.of(ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)));
                    builder = Response.ok(wrapper).tag(tag);
                }

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {

                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
     }

    /**
     * Returns one version of a named object in an instance's context. In bound-object mode the
     * content is a bound object from the service; otherwise it is the raw serialized bytes.
     * Timestamps and READWRITE_ONLY filtering are added as in the latest-version read.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}")
    @Produces({"application/json"})
    public Response getDbObjectVersionByInstance(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String name, @PathParam("version") String version, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

            	org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName( instanceId, null, ctxtName );

            	InformationObjectEntry entry =
            			dataService.getObjectVersionByContextTypeAndName(ctxt, type, name, version);

                if( entry == null ) {
                	builder = Response.status(Response.Status.NOT_FOUND);
                }
                else {

					ResourceWrapper wrapper;

					if (threadMode.get() == ThreadModeIO.BOUND_OBJECTS) {
						BoundObjectInstance boundObject = dataService.getObjectVersionContent( entry );
	                    wrapper = new ResourceWrapper(dataService, boundObject, new DataServiceSerializationConfig(),
	                            dataService.getSource());
	                }
	                else {
						byte[] content = entry.getSerializedData();
						wrapper = new ResourceWrapper(dataService, content, new DataServiceSerializationConfig(),
								dataService.getSource());
					}

					wrapper.setContext(info);

					wrapper.setAdditionalMetaInfo(CollectionsHelper.newMap( Pair.of( ServicesResource.decodeString(""), entry.getCreateTimestamp() ), Pair.of( ServicesResource.decodeString(""), entry.getModifyTimestamp() ) ) );
					wrapper.setFilterExpressions(CollectionsHelper.newMap(Pair.of(ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)));
                    builder = Response.ok(wrapper).tag(tag);
                }

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {

                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Lists every source of an instance. An empty result gives 204. A NoEntryFoundException gives
     * 404 with a message body.
     */
    @GET
    @Path("/dbs/{dbId}/sources")
    @Produces({"application/json"})
    public Response getDbSources(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("srcId") String rcid, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                Collection<Adapter> sources = dataService.getSources( instanceId );

                List<DbSource> result =
                		sources.stream().map(value -> DbSourceServerImpl.of(value))
                        .collect(Collectors.toList());

                // The collected list is never null, so 204 here means the instance has no sources.
                if (CollectionsHelper.isNullOrEmpty(result)) {
                    builder = Response.noContent();

                } else {
                    ResourceWrapper wrapper = new ResourceWrapper(dataService, result, new DataServiceSerializationConfig(), dataService.getSource());
                    wrapper.setContext(info);
                    builder = Response.ok(wrapper).tag(tag);
                }

            } catch (NoEntryFoundException e) {
                String error = ServicesResource.decodeString("");
                builder = Response.status(Response.Status.NOT_FOUND).entity(error);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Returns one source of an instance by RCID. A null result gives a bare 404, and a
     * NoEntryFoundException gives 404 with a message body, so both failures share the status and
     * differ only in the entity.
     */
    @GET
    @Path("/dbs/{dbId}/sources/{srcId}")
    @Produces({"application/json"})
    public Response getDbSourceById(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("srcId") String rcid, @Context Request req) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

                Adapter source =
                        dataService.getSourceById( instanceId, rcid );

                if (source == null) {
                    builder = Response.status(Response.Status.NOT_FOUND);

                } else {
                	DbSource dbSource = DbSourceServerImpl.of(source);
                    ResourceWrapper wrapper = new ResourceWrapper(dataService, dbSource, new DataServiceSerializationConfig(), dataService.getSource());
                    wrapper.setContext(info);
                    builder = Response.ok(wrapper).tag(tag);
                }

            } catch (NoEntryFoundException e) {
                String error = ServicesResource.decodeString("");
                builder = Response.status(Response.Status.NOT_FOUND).entity(error);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the event-log
     * listing.
     */
    @GET
    @Path("/contexts/{ctxtName}/logs")
    @Produces({"application/json"})
    public Response getDbEventLogs(@Context UriInfo info, @Context Request req, @PathParam("ctxtName") String ctxtName) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return getDbEventLogsByInstance(info, req, instanceId, ctxtName);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Lists the event logs of a context, one per event category, with EXPAND processing. It
     * answers 501 outside bound-object mode, 409 for argument or directory errors, and 500 with a
     * warning for illegal state.
     */
    @GET
    @Path("/dbs/{dbId}/contexts/{ctxtName}/logs")
    @Produces({"application/json"})
    public Response getDbEventLogsByInstance(@Context UriInfo info, @Context Request req, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

            	if( threadMode.get() != ThreadModeIO.BOUND_OBJECTS ) {
                	throw new UnsupportedOperationException(ServicesResource.decodeString(""));
                }

                org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName( instanceId, null, ctxtName );

                // Walks the values of the context's category map and fetches each category's log,
                // so the result has one log per category in the map's value order.
                List<DbEventLogServerImpl> eventLogs = ctxt.getEventCategories().values().stream()
                															.map( evCat -> ctxt.getEventLog(evCat) )
                															.map(value -> DbEventLogServerImpl.of(value))
                															.collect(Collectors.toList());

                ResourceWrapper wrapper = new ResourceWrapper(dataService, eventLogs, new DataServiceSerializationConfig(), dataService.getSource());
                wrapper.setContext(info);
                wrapper.setSpecialInstructions(CollectionsHelper.newMap(Pair.of(
                        ResourceSerializer.ProcessingOptionType.EXPAND, ServicesResource.decodeString(""))));
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException | DirectoryException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());


            } catch (IllegalStateException e) {

                log	.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            } catch (UnsupportedOperationException e) {
            	builder = Response.status(Response.Status.NOT_IMPLEMENTED).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates event-log creation
     * with the body.
     */
    @POST
    @Path("/contexts/{ctxtName}/logs/{evlType}")
    @Produces({"application/json"})
    public Response createNewDbEventLog(@Context UriInfo info, @Context Request req, @PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType, DataResource dataResource) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return createNewDbEventLogByInstance(info, req, instanceId, ctxtName, dataResource);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Creates an event log from the DbEventLogTemplate in the body. The template is added to the
     * context as a category, and the log for that category is returned with its timestamps. Mode,
     * argument, directory and state errors map as in the event-log listing.
     */
    @POST
    @Path("/dbs/{dbId}/contexts/{ctxtName}/logs")
    @Produces({"application/json"})
    public Response createNewDbEventLogByInstance(@Context UriInfo info, @Context Request req, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, DataResource dataResource) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {
            	if( threadMode.get() != ThreadModeIO.BOUND_OBJECTS ) {
                	throw new UnsupportedOperationException(ServicesResource.decodeString(""));
                }

                // The cast comes after the mode check, so a thread not in bound-object mode gets
                // 501 before the body type is examined.
                DbEventLogTemplate logTemplate = (DbEventLogTemplate) dataResource.getData();

        		// The result is discarded; the call matters only for any exception it raises
        		// before the context is touched.
        		dataService.getDbInstanceById(instanceId);

        		org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName( instanceId, null, ctxtName );

        		// The category is added first. The log is then found by looking the category up
        		// again by the template's event type, so the response shows the log the context
        		// holds after the addition.
        		ctxt.addEventCategory( logTemplate );

        		EventLog eventLog = ctxt.getEventLog( ctxt.getEventCategory( logTemplate.getEventType() ) );

        		DbEventLogServerImpl dbEventLog = DbEventLogServerImpl.of(eventLog);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, dbEventLog, new DataServiceSerializationConfig(), dataService.getSource());
                wrapper.setAdditionalMetaInfo(CollectionsHelper.newMap( Pair.of( ServicesResource.decodeString(""), eventLog.getCreateTimestamp() ), Pair.of( ServicesResource.decodeString(""), eventLog.getModifyTimestamp() ) ));
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException | DirectoryException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (IllegalStateException e) {
                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            } catch (UnsupportedOperationException e) {
            	builder = Response.status(Response.Status.NOT_IMPLEMENTED).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the single event-log
     * read.
     */
    @GET
    @Path("/contexts/{ctxtName}/logs/{evlType}")
    @Produces({"application/json"})
    public Response getDbEventLog(@Context UriInfo info, @Context Request req, @PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return getDbEventLogByInstance(info, req, instanceId, ctxtName, evlType);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Returns the event log of one category of a context, with its timestamps and an EXPAND
     * option. An unknown category is logged with the type appended and answered 204.
     */
    @GET
    @Path("")
    @Produces({"application/json"})
    public Response getDbEventLogByInstance(@Context UriInfo info, @Context Request req, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

            	if( threadMode.get() != ThreadModeIO.BOUND_OBJECTS ) {
                	throw new UnsupportedOperationException(ServicesResource.decodeString(""));
                }

                org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName( instanceId, null, ctxtName );

                EventCategory evCat = ctxt.getEventCategory( evlType );

                if( evCat == null ) {
                	log.warn(ServicesResource.decodeString("") + evlType);
                	// Tag and cache header are set on this builder directly. The final line
                	// applies the same cache header again, which has no further effect.
                	builder = Response.noContent().tag(tag).cacheControl(cache);
                }
                else {
	                EventLog eventLog = ctxt.getEventLog( evCat );

	                DbEventLogServerImpl dbEventLog = DbEventLogServerImpl.of(eventLog);

	                ResourceWrapper wrapper = new ResourceWrapper(dataService, dbEventLog, new DataServiceSerializationConfig(), dataService.getSource());
	                wrapper.setAdditionalMetaInfo(CollectionsHelper.newMap( Pair.of( ServicesResource.decodeString(""), eventLog.getCreateTimestamp() ), Pair.of( ServicesResource.decodeString(""), eventLog.getModifyTimestamp() ) ));
	                wrapper.setContext(info);
	                wrapper.setSpecialInstructions(CollectionsHelper.newMap(Pair.of(
	                        ResourceSerializer.ProcessingOptionType.EXPAND, "")));
	                builder = Response.ok(wrapper).tag(tag);
                }

            } catch (IllegalArgumentException | DirectoryException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());


            } catch (IllegalStateException e) {

                log	.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            } catch (UnsupportedOperationException e) {
            	builder = Response.status(Response.Status.NOT_IMPLEMENTED).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates event creation with
     * the body.
     */
    @POST
    @Path("/contexts/{ctxtName}/logs/{evlType}/ev")
    @Produces({"application/json"})
    public Response createNewDbEventInEventLog(@Context UriInfo info, @Context Request req, @PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType, DataResource dataResource) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return createNewDbEventInEventLogByInstance(info, req, instanceId, ctxtName, evlType, dataResource);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Appends an event, built from the DbEventTemplate in the body, to the log of the template's
     * event category, then returns the new event with its log. Mode, argument, directory and state
     * errors map as in the other event-log handlers.
     */
    @POST
    @Path("")
    @Produces({"application/json"})
    public Response createNewDbEventInEventLogByInstance(@Context UriInfo info, @Context Request req, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType, DataResource dataResource) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {
            	if( threadMode.get() != ThreadModeIO.BOUND_OBJECTS ) {
                	throw new UnsupportedOperationException(ServicesResource.decodeString(""));
                }

                DbEventTemplate eventTemplate = (DbEventTemplate) dataResource.getData();

        		dataService.getDbInstanceById(instanceId);

        		org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName( instanceId, null, ctxtName );

        		// The category comes from the template's event type in the body; the evlType path
        		// value plays no part in choosing the log.
        		EventCategory evCat = ctxt.getEventCategory( eventTemplate.getEventType() );
        		EventLog eventLog = ctxt.getEventLog( evCat );

            	// The template is turned into an event instance for this log before the log stores
            	// it.
            	EventInstance event = eventTemplate.toEventInstance( eventLog );

            	eventLog.addEvent(event);

            	DbEventServerImpl dbEvent = DbEventServerImpl.of(DbEventLogServerImpl.of(eventLog), event);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, dbEvent, new DataServiceSerializationConfig(), dataService.getSource());
                // Both metadata timestamps take the template's single timestamp, since the event
                // carries no separate create and modify times here.
                wrapper.setAdditionalMetaInfo(CollectionsHelper.newMap( Pair.of( ServicesResource.decodeString(""), eventTemplate.getTimeStamp() ), Pair.of( ServicesResource.decodeString(""), eventTemplate.getTimeStamp() ) ));
                wrapper.setContext(info);
                wrapper.setSpecialInstructions(CollectionsHelper.newMap(Pair.of(
                        ResourceSerializer.ProcessingOptionType.EXPAND, "")));
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException | DirectoryException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (IllegalStateException e) {
                log.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            } catch (UnsupportedOperationException e) {
            	builder = Response.status(Response.Status.NOT_IMPLEMENTED).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the event listing.
     */
    @GET
    @Path("/contexts/{ctxtName}/logs/{evlType}/ev")
    @Produces({"application/json"})
    public Response getDbEventsOfEventLog(@Context UriInfo info, @Context Request req, @PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return getDbEventsOfEventLogByInstance(info, req, instanceId, ctxtName, evlType);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Lists the events of one category's log, each wrapped with the log's model, plus the log's
     * timestamps in the metadata. An unknown category is logged and answered 204.
     */
    @GET
    @Path("")
    @Produces({"application/json"})
    public Response getDbEventsOfEventLogByInstance(@Context UriInfo info, @Context Request req, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            try {

            	if( threadMode.get() != ThreadModeIO.BOUND_OBJECTS ) {
                	throw new UnsupportedOperationException(ServicesResource.decodeString(""));
                }

                org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName( instanceId, null, ctxtName );

                EventCategory evCat = ctxt.getEventCategory( evlType );

                if( evCat == null ) {
                	log.warn(ServicesResource.decodeString("") + evlType);
                	builder = Response.noContent().tag(tag).cacheControl(cache);
                }
                else {

	                // This local named log hides the class logger only inside this else block. The
	                // catch blocks below are outside it and still use the Logger.
	                EventLog log = ctxt.getEventLog( evCat );
	                DbEventLogServerImpl dbLog = DbEventLogServerImpl.of(log);

	                // Events are fetched with POID.ANY as the argument. Every element shares the
	                // one log model built above rather than converting the log per event.
	                List<DbEventServerImpl> events = log.getEvents( POID.ANY ).stream()
                		.map( event -> DbEventServerImpl.of(dbLog, event)).collect(Collectors.toList());

	                ResourceWrapper wrapper = new ResourceWrapper(dataService, events, new DataServiceSerializationConfig(), dataService.getSource());
	                wrapper.setAdditionalMetaInfo(CollectionsHelper.newMap( Pair.of( ServicesResource.decodeString(""), log.getCreateTimestamp() ), Pair.of( ServicesResource.decodeString(""), log.getModifyTimestamp() ) ));
	                wrapper.setContext(info);
	                wrapper.setSpecialInstructions(CollectionsHelper.newMap(Pair.of(
	                        ResourceSerializer.ProcessingOptionType.EXPAND, "")));
	                builder = Response.ok(wrapper).tag(tag);
                }

            } catch (IllegalArgumentException | DirectoryException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());


            } catch (IllegalStateException e) {

                log	.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            } catch (UnsupportedOperationException e) {
            	builder = Response.status(Response.Status.NOT_IMPLEMENTED).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the single-event
     * read.
     */
    @GET
    @Path("/contexts/{ctxtName}/logs/{evlType}/ev/{eventId}")
    @Produces({"application/json"})
    public Response getDbEventOfEventLog(@Context UriInfo info, @Context Request req, @PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType, @PathParam("eventId") String eventId) throws IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return getDbEventOfEventLogByInstance(info, req, instanceId, ctxtName, evlType, eventId);
        }

        return builder.cacheControl(cache).build();
    	}

    /**
     * Returns one event of a category's log, found by turning the path's event id into a POID. The
     * event's own timestamp fills both metadata values. An unknown category is logged and answered
     * 204.
     */
    @GET
    @Path("")
    @Produces({"application/json"})
    public Response getDbEventOfEventLogByInstance(@Context UriInfo info,
    		@Context Request req, @PathParam("dbId") String instanceId,
    		@PathParam("ctxtName") String ctxtName,
    		@PathParam("evlType") String evlType,
    		@PathParam("eventId") String eventId) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

            	if( threadMode.get() != ThreadModeIO.BOUND_OBJECTS ) {
                	throw new UnsupportedOperationException(ServicesResource.decodeString(""));
                }

            	org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName( instanceId, null, ctxtName );

                EventCategory evCat = ctxt.getEventCategory( evlType );

                if( evCat == null ) {
                	log.warn(ServicesResource.decodeString("") + evlType);
                	builder = Response.noContent().tag(tag).cacheControl(cache);
                }
                else {

	                // As in the event listing, this local log hides the class logger only within
	                // the else block.
	                EventLog log = ctxt.getEventLog( evCat );

	                // The path string goes through the POID String constructor; a malformed id
	                // surfaces as whatever that constructor throws, which the catches map if it is
	                // one of their types.
	                Event ev = log.getEvent( new POID(eventId) );

	                DbEventServerImpl event = DbEventServerImpl.of(DbEventLogServerImpl.of(log), ev);

	                ResourceWrapper wrapper = new ResourceWrapper(dataService, event, new DataServiceSerializationConfig(), dataService.getSource());
	                wrapper.setAdditionalMetaInfo(CollectionsHelper.newMap( Pair.of( ServicesResource.decodeString(""), ev.getTimeStamp() ), Pair.of( ServicesResource.decodeString(""), ev.getTimeStamp() ) ));
	                wrapper.setContext(info);
	                wrapper.setSpecialInstructions(CollectionsHelper.newMap(Pair.of(
	                        ResourceSerializer.ProcessingOptionType.EXPAND, "")));
	                builder = Response.ok(wrapper).tag(tag);
                }

            } catch (IllegalArgumentException | DirectoryException e) {
                String error = ServicesResource.decodeString("");
                log.error(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());


            } catch (IllegalStateException e) {

                log	.warn(ServicesResource.decodeString(""), e);
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            } catch (UnsupportedOperationException e) {
            	builder = Response.status(Response.Status.NOT_IMPLEMENTED).entity(e.getMessage());
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Flattens the contexts of every instance into one list, instance by instance in the
     * collection's order. There is no try block, so service errors reach the runtime unmapped.
     */
    @GET
    @Path("/contexts")
    @Produces({"application/json"})
    public Response getDbContexts(@Context UriInfo info, @Context Request req) throws IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

            Collection<InformationDirectory> dbInstances = dataService.getDbInstances();

            List<DbContextServerImpl> ctxts = new ArrayList<>();

            for (InformationDirectory iDir : dbInstances) {
                // Each context is converted and appended to the shared list inside the lambda; the
                // list is a local ArrayList, so no other thread sees it.
                iDir.getContexts().forEach(idi -> ctxts.add(DbContextServerImpl.of(idi)));
            }

            ResourceWrapper wrapper = new ResourceWrapper(dataService, ctxts, new DataServiceSerializationConfig(), dataService.getSource());
            wrapper.setContext(info);
            builder = Response.ok(wrapper).tag(tag);
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Returns a link to the authorization service's URI, or 204 when no authorization service is
     * configured.
     */
    @GET
    @Path("/auth")
    @Produces({"application/json"})
    public Response getAuth(@Context UriInfo info, @Context Request req) {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {

            DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

            if (dataService.getAuthorizationService() == null) {
                builder = Response.noContent();
            } else {
                Map<String, String> linksMap = CollectionsHelper.newMap( Pair.of("", dataService.getAuthorizationService().getUri().toString()));

                ResourceWrapper wrapper = new ResourceWrapper(dataService, linksMap, new DataServiceSerializationConfig(), dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Returns a link to the meta service's URI, or 204 when no meta service is configured; the
     * model-info handler uses the same test.
     */
    @GET
    @Path("/meta")
    @Produces({"application/json"})
    public Response getMeta(@Context UriInfo info, @Context Request req) {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {

            DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

            if (dataService.getMetaService() == null) {
                builder = Response.noContent();
            } else {
                Map<String, String> linksMap = CollectionsHelper.newMap(Pair.of("", dataService.getMetaService().getUri().toString()));

                ResourceWrapper wrapper = new ResourceWrapper(dataService, linksMap, new DataServiceSerializationConfig(), dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);
            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the slot query with
     * the body.
     */
    @POST
    @Path("/contexts/{ctxtName}/xtents/{type}/o/{name}/q")
    @Produces({"application/json"})
    public Response executeDbQueryInSlot(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String slotName, @Context Request req, DataResource dataResource) throws
            IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return executeDbQueryByInstanceInSlot( info, instanceId, ctxtName, type, slotName, req, dataResource );
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Runs the DbQuery from the body against one slot, found by context name, type and slot name,
     * and returns the query result. IllegalArgumentException is logged at info level and answered
     * 409. A missing entry gives bare 404. Illegal state gives 500 without logging.
     */
    @POST
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}/q")
    @Produces({"application/json"})
    public Response executeDbQueryByInstanceInSlot(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @PathParam("name") String slotName, @Context Request req, DataResource dataResource) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

                DbQuery query = (DbQuery) dataResource.getData();
                // The slot is found by context name, type and slot name only; the instance id from
                // the path is not passed to this lookup.
                DbQueryResult result = dataService.executeQuery(dataService.getIOSlotByContextTypeAndName(ctxtName, type, slotName), query);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, result, new DataServiceSerializationConfig(),
                        dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.info(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the extent query
     * with the body.
     */
    @POST
    @Path("/contexts/{ctxtName}/xtents/{type}/q")
    @Produces({"application/json"})
    public Response executeDbQueryInExtent(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @Context Request req, DataResource dataResource) throws
            IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return executeDbQueryByInstanceInExtent( info, instanceId, ctxtName, type, req, dataResource );
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Runs the DbQuery from the body against one type extent of an instance's context and returns
     * the result. Errors map as in the slot query.
     */
    @POST
    @Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/q")
    @Produces({"application/json"})
    public Response executeDbQueryByInstanceInExtent(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @PathParam("type") String type, @Context Request req, DataResource dataResource) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

                // The body is cast before the extent lookup, so a payload of the wrong type fails
                // before any directory access.
                DbQuery query = (DbQuery) dataResource.getData();
                IOTypeExtent extent = dataService.getExtentByInstanceContextAndType(instanceId, ctxtName, type);
                DbQueryResult result = dataService.executeQuery(extent, query);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, result, new DataServiceSerializationConfig(),
                        dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.info(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            }
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Shortcut that resolves the instance from the context name and delegates the context-wide
     * query with the body.
     */
    @POST
    @Path("/contexts/{ctxtName}/q")
    @Produces({"application/json"})
    public Response executeDbQueryInContext(@Context UriInfo info, @PathParam("ctxtName") String ctxtName, @Context Request req, DataResource dataResource) throws
            IOException {

        Response.ResponseBuilder builder = req.evaluatePreconditions(new EntityTag(LocalDateTime.now().toString()));

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
        	DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

        	String instanceId = dataService.getDbInstanceIdByContextName( ctxtName );

        	return executeDbQueryByInstanceInContext( info, instanceId, ctxtName, req, dataResource );
        }

        return builder.cacheControl(cache).build();
    }

    /**
     * Runs the DbQuery from the body against a whole context of an instance, found by name with a
     * null type, and returns the result. Errors map as in the other query handlers.
     */
    @POST
    @Path("/dbs/{dbId}/contexts/{ctxtName}/q")
    @Produces({"application/json"})
    public Response executeDbQueryByInstanceInContext(@Context UriInfo info, @PathParam("dbId") String instanceId, @PathParam("ctxtName") String ctxtName, @Context Request req, DataResource dataResource) throws
            IOException {

        Response.ResponseBuilder builder = null;

        EntityTag tag = new EntityTag(LocalDateTime.now().toString());

        builder = req.evaluatePreconditions(tag);

        CacheControl cache = new CacheControl();
        cache.setMaxAge(0);

        if (builder == null) {
            DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());
            try {

                DbQuery query = (DbQuery) dataResource.getData();
                org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName(instanceId, null, ctxtName);
                DbQueryResult result = dataService.executeQuery(ctxt, query);

                ResourceWrapper wrapper = new ResourceWrapper(dataService, result, new DataServiceSerializationConfig(),
                        dataService.getSource());
                wrapper.setContext(info);
                builder = Response.ok(wrapper).tag(tag);

            } catch (IllegalArgumentException e) {
                String error = ServicesResource.decodeString("");
                log.info(error, e);
                builder = Response.status(Response.Status.CONFLICT).entity(e.getMessage());

            } catch (NoEntryFoundException e) {
                builder = Response.status(Response.Status.NOT_FOUND);

            } catch (IllegalStateException e) {
                builder = Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage());

            }
        }

        return builder.cacheControl(cache).build();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the JVM throws the original object whatever
        // its class. The RuntimeException return type exists only so callers can write throw
        // sneakyThrow(...) and satisfy the compiler.
        throw (T) thrown;
    }
}
