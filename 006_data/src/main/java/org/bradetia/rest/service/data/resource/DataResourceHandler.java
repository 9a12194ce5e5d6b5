/*
 * Serves a JSON REST API over the data service's directory: database instances, their contexts,
 * the extents and objects inside a context, object versions, registered sources, event logs and
 * events. Every handler follows the same path. It builds a time-based entity tag and runs request
 * preconditions. It looks up the DataService for the request's base URI, reads or changes
 * directory data, and wraps the server-side model in a ResourceWrapper with a
 * DataServerSerializationConfig. It then returns the response with max-age 0. Most routes come in
 * pairs: a /dbs/{dbId}/... form that does the work, and a /contexts/... form that finds the dbId
 * from the context name and calls it. Exceptions become status codes in each handler, and a
 * per-thread transfer mode chooses between bound object content and stored serialized bytes.
 */
package org.bradetia.rest.service.data.resource;

import static org.bradetia.util.CollectionsHelper.isNullOrEmpty;
import static org.bradetia.util.CollectionsHelper.newMap;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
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
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.objects.ObjectManager;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.mapping.ResourceSerializer.FilterExpressionType;
import org.bradetia.rest.base.mapping.ResourceSerializer.ProcessingOptionType;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.data.DataResource;
import org.bradetia.rest.client.data.model.DbEventLogTemplate;
import org.bradetia.rest.client.data.model.DbEventTemplate;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.rest.model.data.DbQuery;
import org.bradetia.rest.model.data.DbQueryResult;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.rest.service.data.DataServerSerializationConfig;
import org.bradetia.rest.service.data.DataService;
import org.bradetia.rest.service.data.model.DbContextServerImpl;
import org.bradetia.rest.service.data.model.DbEventLogServerImpl;
import org.bradetia.rest.service.data.model.DbEventServerImpl;
import org.bradetia.rest.service.data.model.DbExtentServerImpl;
import org.bradetia.rest.service.data.model.DbInstanceServerImpl;
import org.bradetia.rest.service.data.model.DbObjectServerImpl;
import org.bradetia.rest.service.data.model.DbObjectVersionServerImpl;
import org.bradetia.rest.service.data.model.DbSourceServerImpl;

/**
 * Root resource mounted at "/"; the class has no instance fields, so all state a handler sees
 * comes from its parameters, the DataService found for the request, and the static per-thread
 * transfer mode.
 */
@RegistryID(id = "DATA_SERVICE")
@Path("/")
public class DataResourceHandler {

	private static final Logger log = Logger.getLogger(DataResourceHandler.class);

	/**
	 * Selects how object versions are returned: in PUBLIC_MODE the handlers send the bound object
	 * built by the service; in the other mode the object readers send the entry's raw serialized
	 * bytes, while the object-create and event handlers refuse with UnsupportedOperationException,
	 * which they map to 501.
	 */
	private enum TransferMode {

		PUBLIC_MODE, TG_MODE
	}

	/**
	 * Holds one mode per thread, starting as PUBLIC_MODE on each thread; the object and event
	 * handlers read it with get() at the start of their work, so the value seen is the one on the
	 * thread serving the request.
	 */
	private static final ThreadLocal<TransferMode> tMode = ThreadLocal.withInitial(() -> TransferMode.PUBLIC_MODE);

	/**
	 * JAX-RS needs a public constructor to create this root resource; nothing is set up here
	 * because every handler resolves its collaborators per call.
	 */
	public DataResourceHandler() {
	}

	/**
	 * GET /dbs lists every database instance the service reports, converting each
	 * InformationDirectory with DbInstanceServerImpl.of, which also receives the service; with no
	 * instances the response is still 200 with an empty list.
	 */
	@GET
	@Path("/dbs")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbInstances(@Context UriInfo info, @Context Request request) throws IOException {
		// The tag value is the string form of the current local time, so two requests get
		// different tags unless they fall within the clock's resolution.
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		// evaluatePreconditions returns null when the request's conditional headers allow normal
		// processing, and a prefilled builder (such as 304 or 412) when they do not; only the null
		// case builds a body.
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		// The same CacheControl is applied on both the normal and the precondition path at the
		// final build.
		final CacheControl cc = new CacheControl();
		// max-age 0 tells clients and caches that a stored copy is stale at once, so each later
		// use must go back to the server.
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			// fetch the resource 
			List<DbInstanceServerImpl> dbInstances = 
					dataService.getDbInstances().stream()
					.map(infodir -> DbInstanceServerImpl.of(dataService, infodir))
					.collect(Collectors.toList());

			// The wrapper takes the service, the payload, a fresh serialization config and the
			// service's source; the config is created per response, so no state is shared between
			// requests through it.
			final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbInstances, new DataServerSerializationConfig(), dataService.getSource());
			// The request's UriInfo is handed to the wrapper before the entity is returned, so the
			// wrapper holds it when the response is serialized.
			wrapper.setContext(info);
			// The same tag used for the precondition check is attached to the 200 response so a
			// client can echo it back later.
			builder = Response.ok(wrapper).tag(eTag);
		}

		// Reached on both paths: builder is either the precondition response or the one built
		// above, and in both cases max-age 0 is added here.
		return builder.cacheControl(cc).build();
	}

	/**
	 * GET /dbs/{dbId} returns one instance; an unknown dbId yields 204 No Content, not the 404
	 * used by the context and extent lookups.
	 */
	@GET
	@Path("/dbs/{dbId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbInstanceById(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @Context Request request) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {
				// Throws NoEntryFoundException when no instance has this id, which the catch below
				// turns into the empty response.
				InformationDirectory infoDir = dataService.getDbInstanceById(dbId);
				info.getAbsolutePath();


				// fetch the resource 
				DbInstanceServerImpl dbInstance = DbInstanceServerImpl.of(dataService, infoDir);

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbInstance, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch (NoEntryFoundException ex) {

				// The 204 carries no entity tag, only the cache header added at return.
				builder = Response.noContent();
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET /dbs/{dbId}/contexts lists every context of one instance; the instance lookup sits
	 * outside any try, so none of its failures is turned into a status here.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbContextsByInstance(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @Context Request request) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			// fetch the resource 
			InformationDirectory infoDir = dataService.getDbInstanceById(dbId);

			// One DbContextServerImpl per context, in the order getContexts iterates them; an
			// instance with no contexts gives 200 with an empty list.
			List<DbContextServerImpl> contexts = 
					infoDir.getContexts().stream()
					.map(DbContextServerImpl::of)
					.collect(Collectors.toList());
			final ResourceWrapper wrapper = new ResourceWrapper(dataService, contexts, new DataServerSerializationConfig(), dataService.getSource());
			wrapper.setContext(info);
			builder = Response.ok(wrapper).tag(eTag);

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET /contexts flattens the contexts of all instances into one list, instance by instance,
	 * without removing duplicate names; for example two instances with 2 and 3 contexts give a
	 * 5-element list.
	 */
	@GET
	@Path("/contexts")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbContexts(@Context UriInfo info, @Context Request request) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			// fetch the resource 
			Collection<InformationDirectory> dbInstances = dataService.getDbInstances();
			// Filled by the nested loops below in instance order, then contexts in each instance's
			// iteration order.
			List<DbContextServerImpl> contexts = new ArrayList<>();
			for(InformationDirectory dbInstance:dbInstances) {
				// The schema Context is spelled out in full because javax.ws.rs.core.Context is
				// imported for the parameter annotations.
				for(org.bradetia.directory.schema.Context context:dbInstance.getContexts()) {
					DbContextServerImpl dbContext = DbContextServerImpl.of(context);
					contexts.add(dbContext);
				}
			}

			final ResourceWrapper wrapper = new ResourceWrapper(dataService, contexts, new DataServerSerializationConfig(), dataService.getSource());
			wrapper.setContext(info);
			builder = Response.ok(wrapper).tag(eTag);

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET /dbs/{dbId}/contexts/{ctxtName} returns one context of one instance; a failed lookup
	 * maps to 404 and an IllegalArgumentException to 409 carrying the exception message.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbContextByInstanceAndName(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName,
			@Context Request request) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {
				// Called with null for the type argument, so the context is chosen by dbId and
				// ctxtName as passed in.
				org.bradetia.directory.schema.Context context = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);
				DbContextServerImpl dbContext = DbContextServerImpl.of(context);

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbContext, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException ex) {

				// IllegalArgumentException is logged at error level and returned as 409 with its
				// message as the body.
				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				// A missing context gives 404 with no body.
				builder = Response.status(Status.NOT_FOUND);
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET /contexts/{ctxtName} looks the context up by name through getContextByTypeAndName
	 * directly, without first finding a dbId, unlike the other short routes.
	 */
	@GET
	@Path("/contexts/{ctxtName}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbContextByName(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName,
			@Context Request request) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {
				// Null is again passed as the type, leaving the name to select the context.
				org.bradetia.directory.schema.Context context = dataService.getContextByTypeAndName(null, ctxtName);
				DbContextServerImpl dbContext = DbContextServerImpl.of(context);

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbContext, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch (IllegalArgumentException ex) {

				log.error("conflict error ", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * POST /dbs/{dbId}/contexts creates a context from the posted DbContext and returns it with
	 * 200; only NoEntryFoundException is mapped, to 404 with a fixed text.
	 */
	@POST
	@Path("/dbs/{dbId}/contexts")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createDbContext(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @Context Request request,
			DataResource clientResource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {

				// The body must carry a DbContext; any other payload type fails this cast with a
				// ClassCastException, which no catch here handles.
				DbContext newDBc = (DbContext)clientResource.getData();

				String contextType = newDBc.getContextType();
				String contextName = newDBc.getContextName();
				String description = newDBc.getDescription();

				// Type, name and description are taken as sent, with no checks in this method, and
				// passed to createContext together with dbId.
				org.bradetia.directory.schema.Context newCtx = dataService.createContext(dbId, contextType, contextName, description);
				// The response shows the context as createContext returned it, not the submitted
				// DbContext.
				DbContextServerImpl createdDBc = DbContextServerImpl.of(newCtx);
				final ResourceWrapper wrapper = new ResourceWrapper(dataService, createdDBc, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch (NoEntryFoundException ex) {

				// Any NoEntryFoundException from createContext is reported as an unknown dbId.
				builder = Response.status(Status.NOT_FOUND).entity("dbId does not match any Database instance");
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * POST /dbs/{dbId}/contexts/{ctxtName}/q runs the posted DbQuery against a whole context and
	 * returns the DbQueryResult.
	 */
	@POST
	@Path("/dbs/{dbId}/contexts/{ctxtName}/q")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response executeDbQueryByInstanceInContext(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName,
			@Context Request request, DataResource clientResource) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {

				// The query is read from the body before the context is resolved, so a body of the
				// wrong type fails before any directory lookup.
				DbQuery newDbQ = (DbQuery)clientResource.getData();
				org.bradetia.directory.schema.Context context = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);

				// This overload of executeQuery takes the context; the extent and slot handlers
				// below pass an IOTypeExtent or IOSlot instead.
				DbQueryResult dbqResult = dataService.executeQuery(context, newDbQ);

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbqResult, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException ex) {

				// Query handlers log a 409 cause at info level, while the read handlers use error.
				log.info("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				// IllegalStateException from resolution or execution becomes 500 with the
				// exception message.
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * POST /contexts/{ctxtName}/q is the short form: it finds the instance that owns the context
	 * and delegates to the /dbs form.
	 */
	@POST
	@Path("/contexts/{ctxtName}/q")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response executeDbQueryInContext(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName,
			@Context Request request, DataResource clientResource) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			// The dbId lookup is outside any try, so its exceptions are not mapped to a status in
			// this method.
			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);

			// The delegated handler makes its own tag and runs preconditions again, so its
			// response, including cache headers, is returned unchanged.
			return executeDbQueryByInstanceInContext(info, dbId, ctxtName, request, clientResource);
		}

		// Only reached when the preconditions in this method already produced a response.
		return builder.cacheControl(cc).build();
	}

	/**
	 * GET /dbs/{dbId}/contexts/{ctxtName}/xtents lists the IOTypeExtents of one context as
	 * DbExtentServerImpl models.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbExtentsByInstanceAndContext(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName,
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {

				org.bradetia.directory.schema.Context context = dataService.getContextByInstanceTypeAndName(dbId,  null, ctxtName);

				// One model per extent returned by getIOTypeExtents; a context with no extents
				// gives 200 with an empty list.
				List<DbExtentServerImpl> extents =
						context.getIOTypeExtents().stream()
						.map(iot -> DbExtentServerImpl.of(iot))
						.collect(Collectors.toList());

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, extents, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException ex) {

				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				// A missing context gives 404 with no body; the three catches here use the same
				// mapping as the query handlers.
				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the extent listing: finds dbId from the context name and delegates.
	 */
	@GET
	@Path("/contexts/{ctxtName}/xtents")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbExtentsByContext(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName, @Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);

			return getDbExtentsByInstanceAndContext(info, dbId, ctxtName, request);
		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET one extent, chosen by instance, context name and type name.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbExtextOfTypeByInstance(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String typeName, @Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {
				// getExtentByInstanceContextAndType resolves instance, context and extent in one
				// call; each failure surfaces through one of the three catches below.
				IOTypeExtent iot = dataService.getExtentByInstanceContextAndType(dbId, ctxtName, typeName);

				DbExtentServerImpl dbExtent = DbExtentServerImpl.of(iot);

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbExtent, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException ex) {

				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				// IllegalStateException is logged at warn level before becoming 500.
				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the single-extent read, delegating once dbId is known.
	 */
	@GET
	@Path("/contexts/{ctxtName}/xtents/{type}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbExtextOfType(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String typeName, @Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);

			return getDbExtextOfTypeByInstance(info, dbId, ctxtName, typeName, request);
		}

		return builder.cacheControl(cc).build();
	}


	/**
	 * POST .../xtents/{type}/q runs the posted query against one extent rather than the whole
	 * context.
	 */
	@POST
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/q")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response executeDbQueryByInstanceInExtent(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String type,
			@Context Request request, DataResource clientResource) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {

				DbQuery newDbQ = (DbQuery)clientResource.getData();
				// The extent is resolved after the body cast, through the same lookup as the
				// extent read.
				IOTypeExtent iot = dataService.getExtentByInstanceContextAndType(dbId, ctxtName, type);

				// executeQuery is given the IOTypeExtent, which limits the query to that extent.
				DbQueryResult dbqResult = dataService.executeQuery(iot, newDbQ);

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbqResult, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException ex) {

				log.info("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the extent query.
	 */
	@POST
	@Path("/contexts/{ctxtName}/xtents/{type}/q")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response executeDbQueryInExtent(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName, @PathParam("type") String type,
			@Context Request request, DataResource clientResource) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return executeDbQueryByInstanceInExtent(info, dbId, ctxtName, type, request, clientResource);
		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET .../xtents/{type}/o lists the objects of an extent: one DbObjectServerImpl per slot
	 * returned by getSlots.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbObjectsOfExtentByInstance(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String typeName, @Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {
				IOTypeExtent iot = dataService.getExtentByInstanceContextAndType(dbId, ctxtName, typeName);

				// Slots are mapped in the order getSlots iterates them; an extent without slots
				// gives 200 with an empty list.
				List<DbObjectServerImpl> dbos =
						iot.getSlots().stream().map(DbObjectServerImpl::of)
						.collect(Collectors.toList());

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbos, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException ex) {

				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the object listing.
	 */
	@GET
	@Path("/contexts/{ctxtName}/xtents/{type}/o")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbObjectsOfExtent(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String typeName, @Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);

			return getDbObjectsOfExtentByInstance(info, dbId, ctxtName, typeName, request);
		}

		return builder.cacheControl(cc).build();
	}


	/**
	 * GET .../o/{name} returns the newest version of the named object, either as bound content or
	 * as serialized bytes depending on the thread's transfer mode.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbObjectLatestVersionByInstance(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String typeName, @PathParam("name") String name, 
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				// The context is resolved first; type and name are then applied within it by the
				// version lookup.
				org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);

				// A null result means the object has no version in this context and is answered
				// with 404 below.
				InformationObjectEntry ioe = dataService.getLatestObjectVersionByContextTypeAndName(ctxt, typeName, name);

				if(ioe == null) {

					builder = Response.status(Status.NOT_FOUND);
				} else {

					ResourceWrapper wrapper;
					// PUBLIC_MODE asks the service to build the bound object for this entry; any
					// other mode sends the entry's serialized byte array as the payload.
					if(tMode.get() == TransferMode.PUBLIC_MODE) {
						BoundObjectInstance bo = dataService.getObjectVersionContent(ioe);

						wrapper = new ResourceWrapper(dataService, bo, new DataServerSerializationConfig(), dataService.getSource());
					} else {
						byte[] serializedData = ioe.getSerializedData();

						wrapper = new ResourceWrapper(dataService, serializedData, new DataServerSerializationConfig(), dataService.getSource());
					}
					wrapper.setContext(info);
					// The entry's create and modify timestamps travel as extra metadata under the
					// keys createTimestamp and modifyTimestamp, separate from the payload.
					wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", ioe.getCreateTimestamp()), Pair.of("modifyTimestamp", ioe.getModifyTimestamp())));
					// Sets a READWRITE_ONLY filter flag on the wrapper for this object payload.
					wrapper.setFilterExpressions(newMap(Pair.of(FilterExpressionType.READWRITE_ONLY, true)));
					builder = Response.ok(wrapper).tag(eTag);
				}

			} catch(IllegalArgumentException ex) {

				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the latest-version read.
	 */
	@GET
	@Path("/contexts/{ctxtName}/xtents/{type}/o/{name}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbObjectLatestVersion(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName, @PathParam("type") String typeName, @PathParam("name") String name, 
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return getDbObjectLatestVersionByInstance(info, dbId, ctxtName, typeName, name, request);
		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * POST .../o/{name}/q runs the posted query against a single IOSlot.
	 */
	@POST
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}/q")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response executeDbQueryByInstanceInSlot(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String type, @PathParam("name") String name,
			@Context Request request, DataResource clientResource) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			try {

				DbQuery newDbQ = (DbQuery)clientResource.getData();
				// The slot is resolved from the context name, type and object name.
				IOSlot ios = dataService.getIOSlotByContextTypeAndName(ctxtName, type, name);

				// The IOSlot overload of executeQuery limits the query to the one object's slot.
				DbQueryResult dbqResult = dataService.executeQuery(ios, newDbQ);

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbqResult, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException ex) {

				log.info("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the slot query.
	 */
	@POST
	@Path("/contexts/{ctxtName}/xtents/{type}/o/{name}/q")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response executeDbQueryInSlot(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String type, @PathParam("name") String name,
			@Context Request request, DataResource clientResource) throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService)RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return executeDbQueryByInstanceInSlot(info, dbId, ctxtName, type, name, request, clientResource);
		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET .../o/{name}/v lists all versions of the named object as DbObjectVersionServerImpl
	 * models.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}/v")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbObjectVersionsByInstance(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String typeName, @PathParam("name") String name, 
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);
				// Versions come back as a Set, so the list below follows that set's iteration
				// order.
				Set<InformationObjectEntry> ioeVersions = dataService.getObjectVersionsByContextTypeAndName(ctxt, typeName, name);

				// Both a null and an empty set are answered with 404.
				if(isNullOrEmpty(ioeVersions)) {

					builder = Response.status(Status.NOT_FOUND);
				} else {

					// Each InformationObjectEntry becomes one version model; no payload content is
					// loaded for this listing.
					List<DbObjectVersionServerImpl> dbObjectVersions =
							ioeVersions
							.stream()
							.map(DbObjectVersionServerImpl::of)
							.collect(Collectors.toList());

					ResourceWrapper wrapper = new ResourceWrapper(dataService, dbObjectVersions, new DataServerSerializationConfig(), dataService.getSource());

					wrapper.setContext(info);
					// The same READWRITE_ONLY filter as the single-version reads is set on the
					// list.
					wrapper.setFilterExpressions(newMap(Pair.of(FilterExpressionType.READWRITE_ONLY, true)));
					builder = Response.ok(wrapper).tag(eTag);
				}

			} catch(IllegalArgumentException ex) {

				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the version listing; it resolves the context by name directly instead of
	 * delegating through a dbId.
	 */
	@GET
	@Path("/contexts/{ctxtName}/xtents/{type}/o/{name}/v")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbObjectVersions(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName, @PathParam("type") String typeName, @PathParam("name") String name, 
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				// Context lookup by name with a null type, as in getDbContextByName.
				org.bradetia.directory.schema.Context ctxt = dataService.getContextByTypeAndName(null, ctxtName);

				Set<InformationObjectEntry> ioeVersions = dataService.getObjectVersionsByContextTypeAndName(ctxt, typeName, name);

				if(isNullOrEmpty(ioeVersions)) {

					builder = Response.status(Status.NOT_FOUND);
				} else {

					List<DbObjectVersionServerImpl> dbObjectVersions =
							ioeVersions
							.stream()
							.map(DbObjectVersionServerImpl::of)
							.collect(Collectors.toList());

					ResourceWrapper wrapper = new ResourceWrapper(dataService, dbObjectVersions, new DataServerSerializationConfig(), dataService.getSource());
					wrapper.setContext(info);
					wrapper.setFilterExpressions(newMap(Pair.of(FilterExpressionType.READWRITE_ONLY, true)));
					builder = Response.ok(wrapper).tag(eTag);
				}

			} catch(IllegalArgumentException ex) {

				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET .../o/{name}/v/{version} returns one stated version of the object.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbObjectVersionByInstance(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName, 
			@PathParam("type") String typeName, @PathParam("name") String name, 
			@PathParam("version") String version,
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				org.bradetia.directory.schema.Context ctxt = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);

				// Every '-' in the path segment is turned into '/' before the lookup, so a segment
				// "a-b-c" is looked up as "a/b/c".
				InformationObjectEntry ioe = dataService.getObjectVersionByContextTypeAndName(ctxt, typeName, name, version.replace('-', '/'));

				// A null entry, meaning no such version, gives 404.
				if(ioe == null) {

					builder = Response.status(Status.NOT_FOUND);
				} else {

					ResourceWrapper wrapper;
					// Same mode choice as the latest-version read: bound object in PUBLIC_MODE,
					// raw serialized bytes otherwise.
					if(tMode.get() == TransferMode.PUBLIC_MODE) {
						BoundObjectInstance bo = dataService.getObjectVersionContent(ioe);

						wrapper = new ResourceWrapper(dataService, bo, new DataServerSerializationConfig(), dataService.getSource());
					} else {
						byte[] serializedData = ioe.getSerializedData();

						wrapper = new ResourceWrapper(dataService, serializedData, new DataServerSerializationConfig(), dataService.getSource());
					}
					wrapper.setContext(info);
					// Timestamps of this specific version entry are exposed as metadata.
					wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", ioe.getCreateTimestamp()), 
							Pair.of("modifyTimestamp", ioe.getModifyTimestamp())));
					wrapper.setFilterExpressions(newMap(Pair.of(FilterExpressionType.READWRITE_ONLY, true)));

					builder = Response.ok(wrapper).tag(eTag);
				}

			} catch(IllegalArgumentException ex) {

				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the single-version read; like the version listing it resolves the context by
	 * name directly.
	 */
	@GET
	@Path("/contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbObjectVersion(@Context UriInfo info, 
			@PathParam("ctxtName") String ctxtName, @PathParam("type") String typeName, 
			@PathParam("name") String name, @PathParam("version") String version,
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				org.bradetia.directory.schema.Context ctxt = dataService.getContextByTypeAndName(null, ctxtName);

				// The same hyphen-to-slash rewrite is applied to the version segment here.
				InformationObjectEntry ioe = dataService.getObjectVersionByContextTypeAndName(ctxt, typeName, name, version.replace('-', '/'));

				if(ioe == null) {

					builder = Response.status(Status.NOT_FOUND);
				} else {

					ResourceWrapper wrapper;
					if(tMode.get() == TransferMode.PUBLIC_MODE) {
						BoundObjectInstance bo = dataService.getObjectVersionContent(ioe);

						wrapper = new ResourceWrapper(dataService, bo, new DataServerSerializationConfig(), dataService.getSource());
					} else {
						byte[] serializedData = ioe.getSerializedData();

						wrapper = new ResourceWrapper(dataService, serializedData, new DataServerSerializationConfig(), dataService.getSource());
					}
					wrapper.setContext(info);
					wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", ioe.getCreateTimestamp()), Pair.of("modifyTimestamp", ioe.getModifyTimestamp())));
					wrapper.setFilterExpressions(newMap(Pair.of(FilterExpressionType.READWRITE_ONLY, true)));
					builder = Response.ok(wrapper).tag(eTag);
				}

			} catch(IllegalArgumentException ex) {

				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND);
			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * POST .../o/{name} stores the posted bound object as a new version in the instance and
	 * returns the object as reloaded from the directory.
	 */
	@POST
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createNewDbObjectVersionByInstance(@Context UriInfo info, @Context Request request, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") final String ctxtName, 
			@PathParam("type") String typeName, @PathParam("name") String name,
			DataResource resource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				// Only PUBLIC_MODE can create versions; the other mode throws here and the catch
				// below answers 501.
				if(tMode.get() != TransferMode.PUBLIC_MODE) {
					throw new UnsupportedOperationException("creating new implicit version from serialized data");
				}

				// The body must carry a BoundObjectInstance; its POID names the source used for
				// the check below.
				BoundObjectInstance bo = (BoundObjectInstance)resource.getData();

				InformationDirectory infoDir = dataService.getDbInstanceById(dbId);

				// The adapter is the source registered on this instance under the RCID inside the
				// object's POID.
				Adapter adapter = infoDir.getAdapterByRCID(bo.getPOID().getRCID());

				// A null adapter means the object's source is not registered on this instance,
				// which is rejected as 409 before anything is written.
				if(adapter == null) {

					throw new IllegalArgumentException("DbSource for new object version does not match with specified database instance or is not registered");
				}

				// The new entry is created in the instance's directory; its POID and timestamps
				// are used for the response.
				InformationObjectEntry ioe = dataService.createObjectVersionForContent(infoDir, bo);

				// The payload is fetched again through the ObjectManager of the adapter's context
				// by the new entry's POID, so the client sees the stored object rather than the
				// one it sent.
				ResourceWrapper wrapper = 
						new ResourceWrapper(dataService, 
								ObjectManager.getInstance((org.bradetia.directory.schema.Context)adapter.getContext()).getObjectById(ioe.getPOID()), 
								new DataServerSerializationConfig(), dataService.getSource());

				wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", ioe.getCreateTimestamp()), Pair.of("modifyTimestamp", ioe.getModifyTimestamp())));
				wrapper.setContext(info);
				// EXPAND "0" is passed to the wrapper as a processing option for the new object.
				wrapper.setSpecialInstructions(newMap(Pair.of(ProcessingOptionType.EXPAND, "0")));
				wrapper.setFilterExpressions(newMap(Pair.of(FilterExpressionType.READWRITE_ONLY, true)));

				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException | DirectoryException ex) {

				log.error("conflict error", ex);
				// IllegalArgumentException and DirectoryException share the 409 response and error
				// log.
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (IllegalStateException ex) {

				// Here IllegalStateException is also answered as 409, not the 500 used by the read
				// handlers.
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());
			} catch (UnsupportedOperationException ex) {

				builder = Response.status(Status.NOT_IMPLEMENTED).entity(ex.getMessage());
			} catch (IllegalAccessException ex) {

				// A checked IllegalAccessException from the try body is answered with 406 and its
				// message.
				builder = Response.status(Status.NOT_ACCEPTABLE).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of version creation, delegating once dbId is known.
	 */
	@POST
	@Path("/contexts/{ctxtName}/xtents/{type}/o/{name}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createNewDbObjectVersion(@Context UriInfo info, @Context Request request, 
			@PathParam("ctxtName") String ctxtName, @PathParam("type") String typeName, @PathParam("name") String name,
			DataResource resource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return createNewDbObjectVersionByInstance(info, request, dbId, ctxtName, typeName, name, resource);

		}

		return builder.cacheControl(cc).build();
	}


	/**
	 * POST .../o/{name}/v/{version} retires one object version: it deletes the object through its
	 * source's ObjectManager, commits, and checks that the directory entry now reads as retired.
	 */
	@POST
	@Path("/dbs/{dbId}/contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response retireDbObjectVersionByInstance(@Context UriInfo info, @Context Request request, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") final String ctxtName, 
			@PathParam("type") String typeName, @PathParam("name") String name, 
			@PathParam("version") String version,
			DataResource resource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {

				// POID.splitVkey breaks the version segment into a pair; its key and value become
				// the first and last arguments of POID.of.
				Pair<String, String> splitVkey = POID.splitVkey(version);
				// The Java type for the POID comes from mapping the REST type name, which can fail
				// with ClassNotFoundException, mapped to 409 below.
				POID poid = POID.of(splitVkey.getKey(), 
						IOTypeExtentRESTBased.mapToJavaType(typeName), 
						name, splitVkey.getValue());

				// An EOL POID is first converted with toActive so the lookup below receives the
				// active form.
				if(poid.isEOL()) {
					poid = poid.toActive();
				}

				// The body is a DbSource whose id is used as the adapter RCID.
				DbSource source = (DbSource)resource.getData();

				InformationDirectory infoDir = dataService.getDbInstanceById(dbId);

				// As with creation, the source must be registered on this instance or the request
				// is rejected with 409 before anything is deleted.
				Adapter adapter = infoDir.getAdapterByRCID(source.getId());

				if(adapter == null) {

					throw new IllegalArgumentException("DbSource for object version to be retired does not match with specified database instance or is not registered");
				}

				// The ObjectManager belongs to the adapter's context, so the delete runs in that
				// context's manager.
				ObjectManager om = ObjectManager.getInstance((org.bradetia.directory.schema.Context)adapter.getContext());

				BoundObjectInstance bo = om.getObjectById(poid);

				// The object is loaded by POID and deleted through the adapter's manager; nothing
				// is persisted until the commit.
				om.deletePersistent(bo, adapter);

				// Commit must come after deletePersistent; the retired-state check below reads the
				// directory after this commit.
				om.currentTransaction().commit();

				// The response model is built from the retired POID, not from the object that was
				// deleted.
				ResourceWrapper wrapper = 
						new ResourceWrapper(dataService, 
								DbObjectVersionServerImpl.of(poid.toRetired()), new DataServerSerializationConfig(), dataService.getSource());

				POID retiredPOID = poid.toRetired();
				// Reads the entry back through the working set's context, the extent of the POID's
				// type, and the slot of its name.
				DirectoryEntry entry = 
						om.getProjectWorkingSet().getContext().getIOTypeExtent(retiredPOID.getTypeName()).getSlot(retiredPOID.getName()).getEntry(retiredPOID);
				// If the entry still does not read as retired, the request fails with 500 even
				// though the delete was already committed above.
				if(!entry.isRetired()) {

					throw new IllegalStateException("entry "+poid+" could not be retired");
				}

				// The timestamps returned are those of the retired entry read back from the
				// directory.
				wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", entry.getCreateTimestamp()), Pair.of("modifyTimestamp", entry.getModifyTimestamp())));
				wrapper.setContext(info);
				wrapper.setSpecialInstructions(newMap(Pair.of(ProcessingOptionType.EXPAND, "0")));
				wrapper.setFilterExpressions(newMap(Pair.of(FilterExpressionType.READWRITE_ONLY, true)));

				builder = Response.ok(wrapper).tag(eTag);

			} catch (IllegalArgumentException | DirectoryException | ClassNotFoundException ex) {

				log.error("conflict error", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (IllegalStateException ex) {

				// IllegalStateException is logged at warn level and answered with 500, covering
				// the failed-retire case above.
				log.warn("failed to retire Object version", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			} catch (UnsupportedOperationException ex) {

				builder = Response.status(Status.NOT_IMPLEMENTED).entity(ex.getMessage());
			} 

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of retirement, delegating once dbId is known.
	 */
	@POST
	@Path("/contexts/{ctxtName}/xtents/{type}/o/{name}/v/{version}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response retireDbObjectVersion(@Context UriInfo info, @Context Request request, 
			@PathParam("ctxtName") String ctxtName, @PathParam("type") String typeName, 
			@PathParam("name") String name, @PathParam("version") String version,
			DataResource resource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return retireDbObjectVersionByInstance(info, request, dbId, ctxtName, typeName, name, version, resource);
		}

		return builder.cacheControl(cc).build();
	}


	/**
	 * GET /dbs/{dbId}/sources lists the adapters registered on an instance as DbSource models.
	 */
	@GET
	@Path("/dbs/{dbId}/sources")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbSources(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("srcId") String srcId,
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {

				// getSources throws NoEntryFoundException for an unknown dbId, which becomes 404
				// with a fixed text.
				Collection<Adapter> adapters = dataService.getSources(dbId);

				List<DbSourceServerImpl> dbSources = 
						adapters.stream()
						.map(DbSourceServerImpl::of)
						.collect(Collectors.toList());

				// An instance with no sources gets 204 with no body, not an empty list.
				if(isNullOrEmpty(dbSources)) {

					builder = Response.noContent();
				} else {

					ResourceWrapper wrapper = new ResourceWrapper(dataService, dbSources, new DataServerSerializationConfig(), dataService.getSource());

					wrapper.setContext(info);
					builder = Response.ok(wrapper).tag(eTag);
				}

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND).entity("dbId does not match any Database instance");
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET one source of an instance by its id.
	 */
	@GET
	@Path("/dbs/{dbId}/sources/{srcId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbSourceById(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("srcId") String srcId,
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {

				// A null adapter means the source id is unknown on an existing instance, answered
				// 404 without a body; an unknown instance gives 404 with text.
				Adapter adapter = dataService.getSourceById(dbId, srcId);

				if(adapter == null) {

					builder = Response.status(Status.NOT_FOUND);
				} else {
					DbSource dbSource = DbSourceServerImpl.of(adapter);

					ResourceWrapper wrapper = new ResourceWrapper(dataService, dbSource, new DataServerSerializationConfig(), dataService.getSource());

					wrapper.setContext(info);
					builder = Response.ok(wrapper).tag(eTag);
				}

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND).entity("dbId does not match any Database instance");
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET sources registered for one context of an instance; no sources gives 204.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/sources")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbSourcesForContext(@Context UriInfo info, 
			@PathParam("dbId") String dbId, 
			@PathParam("ctxtName") String contextName,
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {

				// NoEntryFoundException from this call is reported with the same unknown-dbId text
				// even if it was the context that was not found.
				Collection<Adapter> adapters = dataService.getSourcesForContext(dbId, contextName);

				List<DbSourceServerImpl> dbSources = adapters
						.stream()
						.map(DbSourceServerImpl::of)
						.collect(Collectors.toList());

				if(isNullOrEmpty(dbSources)) {

					builder = Response.noContent();
				} else {

					ResourceWrapper wrapper = new ResourceWrapper(dataService, dbSources, new DataServerSerializationConfig(), dataService.getSource());

					wrapper.setContext(info);
					builder = Response.ok(wrapper).tag(eTag);
				}

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND).entity("dbId does not match any Database instance");

			} 

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET one source within a context, found by comparing each adapter's RCID with srcId.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/sources/{srcId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbSourceByIdForContext(@Context UriInfo info, 
			@PathParam("dbId") String dbId, 
			@PathParam("ctxtName") String contextName,
			@PathParam("srcId") String srcId,
			@Context Request request) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {

				Collection<Adapter> adapters = dataService.getSourcesForContext(dbId, contextName);

				// findAny returns some match if several adapters share the RCID; the match is
				// mapped to its model only when present.
				Optional<DbSourceServerImpl> dbSource = adapters
						.stream()
						.filter(a -> a.getRCID().equals(srcId))
						.findAny()
						.map(DbSourceServerImpl::of);

				if(dbSource.isPresent()) {
					ResourceWrapper wrapper = new ResourceWrapper(dataService, dbSource.get(), new DataServerSerializationConfig(), dataService.getSource());

					wrapper.setContext(info);
					builder = Response.ok(wrapper).tag(eTag);
				} else {

					// No matching source in the context gives 204, unlike getDbSourceById, which
					// answers 404.
					builder = Response.noContent();
				}

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND).entity("dbId does not match any Database instance");

			} 

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * POST /dbs/{dbId}/contexts/{ctxtName}/sources registers a source for a context, recording the
	 * caller's host along with the posted DbSource fields.
	 */
	@POST
	@Path("/dbs/{dbId}/contexts/{ctxtName}/sources")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response registerDbSource(@Context UriInfo info, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") final String contextName, 
			@Context Request request, @Context org.glassfish.grizzly.http.server.Request httpRequest,
			DataResource clientResource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {

				// The remote host comes from the Grizzly request injected alongside the JAX-RS
				// one, so this handler depends on running under Grizzly.
				String host = httpRequest.getRemoteHost();

				// get source info (description, revision, application) from the submitted resource
				DbSource dbSrc = (DbSource)clientResource.getData();

				String description = dbSrc.getDescription();
				String revision = dbSrc.getRevision();

				String application = dbSrc.getApplication();
				String applicationRevision = dbSrc.getApplicationRevision();

				String srcId = dbSrc.getId();

				// All fields but the host come from the posted DbSource; the response shows the
				// adapter as returned by registerSource.
				Adapter adapter = dataService.registerSource(dbId, srcId, contextName, description, revision, application, applicationRevision, host);

				DbSource updatedDbSrc = DbSourceServerImpl.of(adapter);

				ResourceWrapper wrapper = new ResourceWrapper(dataService, updatedDbSrc, new DataServerSerializationConfig(), dataService.getSource());

				wrapper.setContext(info);
				builder = Response.ok(wrapper).tag(eTag);

			} catch (NoEntryFoundException ex) {

				builder = Response.status(Status.NOT_FOUND).entity("dbId does not match any Database instance");
			}

		}

		return builder.cacheControl(cc).build();
	}

	// ---------------------------------------------------
	// EventLogs
	// ---------------------------------------------------

	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/logs")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbEventLogsByInstance(@Context UriInfo info, 
			@Context Request request,
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName) 
					throws IOException {
		// GET /dbs/{dbId}/contexts/{ctxtName}/logs lists one event log per event category of the
		// context; like all event handlers it refuses with 501 outside PUBLIC_MODE.
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {

				// The mode check comes before any lookup, so a refused request touches no
				// directory data.
				if(tMode.get() != TransferMode.PUBLIC_MODE) {
					throw new UnsupportedOperationException("creating new implicit version from serialized data");
				}

				org.bradetia.directory.schema.Context context = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);

				// Categories are keyed by String; only the values are used, so the list follows
				// the map's value order.
				Map<String, EventCategory> eventCategories = context.getEventCategories();

				// For each category the context supplies its EventLog, which is then converted to
				// a DbEventLog.
				List<DbEventLog> dbEventLogs =
						eventCategories.values().stream()
						.map(evc -> context.getEventLog(evc))
						.map(DbEventLogServerImpl::of)
						.collect(Collectors.toList());

				final ResourceWrapper wrapper = new ResourceWrapper(dataService, dbEventLogs, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setContext(info);
				// EXPAND "2" is passed for the list of logs, while the single-log and event
				// handlers pass "1".
				wrapper.setSpecialInstructions(newMap(Pair.of(ProcessingOptionType.EXPAND, "2")));

				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException | DirectoryException ex) {

				log.error("while creating EventLog", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			} catch (UnsupportedOperationException ex) {

				builder = Response.status(Status.NOT_IMPLEMENTED).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the event-log listing.
	 */
	@GET
	@Path("/contexts/{ctxtName}/logs")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbEventLogs(@Context UriInfo info, 
			@Context Request request,
			@PathParam("ctxtName") String ctxtName) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return getDbEventLogsByInstance(info, request, dbId, ctxtName);
		}

		return builder.cacheControl(cc).build();
	}


	/**
	 * GET .../logs/{evlType} returns the event log of one category together with its timestamps.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/logs/{evlType}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbEventLogByInstance(@Context UriInfo info, 
			@Context Request request,
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName, 
			@PathParam("evlType") String evlType) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {

				if(tMode.get() != TransferMode.PUBLIC_MODE) {
					throw new UnsupportedOperationException("creating new implicit version from serialized data");
				}

				org.bradetia.directory.schema.Context context = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);

				EventCategory eventCategory = context.getEventCategory(evlType);
				// An unknown category is not an error here: it is logged at warn level and
				// answered with 204.
				if(eventCategory == null) {

					log.warn("no matching EventCategory "+evlType);

					// The early return builds its own response with the tag and cache control,
					// since it leaves before the shared return at the end.
					return Response.noContent().tag(eTag).cacheControl(cc).build();
				}

				EventLog eventLog = context.getEventLog(eventCategory);

				DbEventLog dbEvl = DbEventLogServerImpl.of(eventLog);

				ResourceWrapper wrapper = new ResourceWrapper(dataService, dbEvl, new DataServerSerializationConfig(), dataService.getSource());

				wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", eventLog.getCreateTimestamp()), Pair.of("modifyTimestamp", eventLog.getModifyTimestamp())));
				wrapper.setContext(info);
				wrapper.setSpecialInstructions(newMap(Pair.of(ProcessingOptionType.EXPAND, "1")));

				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException | DirectoryException ex) {

				log.error("while creating EventLog", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			} catch (UnsupportedOperationException ex) {

				builder = Response.status(Status.NOT_IMPLEMENTED).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the single event-log read.
	 */
	@GET
	@Path("/contexts/{ctxtName}/logs/{evlType}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbEventLog(@Context UriInfo info, 
			@Context Request request,
			@PathParam("ctxtName") String ctxtName, 
			@PathParam("evlType") String evlType) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return getDbEventLogByInstance(info, request, dbId, ctxtName, evlType);
		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * POST .../logs adds an event category from the posted template and returns the event log for
	 * that category.
	 */
	@POST
	@Path("/dbs/{dbId}/contexts/{ctxtName}/logs")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createNewDbEventLogByInstance(@Context UriInfo info, @Context Request request, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") final String ctxtName,
			DataResource resource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				if(tMode.get() != TransferMode.PUBLIC_MODE) {
					throw new UnsupportedOperationException("creating new implicit version from serialized data");
				}

				DbEventLogTemplate evlTemplate = (DbEventLogTemplate)resource.getData();

				// The result is discarded; the call makes an unknown dbId fail before the context
				// lookup.
				dataService.getDbInstanceById(dbId);

				org.bradetia.directory.schema.Context context = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);

				// The category is added to the context first, then read back by the template's
				// event type to get its log.
				context.addEventCategory(evlTemplate);

				EventCategory eventCategory = context.getEventCategory(evlTemplate.getEventType());

				EventLog eventLog = context.getEventLog(eventCategory);

				DbEventLog dbEvl = DbEventLogServerImpl.of(eventLog);

				ResourceWrapper wrapper = new ResourceWrapper(dataService, dbEvl, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", eventLog.getCreateTimestamp()), Pair.of("modifyTimestamp", eventLog.getModifyTimestamp())));

				wrapper.setContext(info);

				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException | DirectoryException ex) {

				log.error("while creating EventLog", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			} catch (UnsupportedOperationException ex) {

				builder = Response.status(Status.NOT_IMPLEMENTED).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of event-log creation; the evlType path value is not passed on, so the posted
	 * template's event type alone decides the category.
	 */
	@POST
	@Path("/contexts/{ctxtName}/logs/{evlType}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createNewDbEventLog(@Context UriInfo info, @Context Request request, 
			@PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType, 
			DataResource resource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return createNewDbEventLogByInstance(info, request, dbId, ctxtName, resource);

		}

		return builder.cacheControl(cc).build();
	}

	// ---------------------------------------------------
	// EVENTS
	// ---------------------------------------------------


	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/logs/{evlType}/ev")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbEventsOfEventLogByInstance(@Context UriInfo info, 
			@Context Request request,
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName,
			@PathParam("evlType") String evlType) 
					throws IOException {
		// GET .../logs/{evlType}/ev lists the events of one category's log, each wrapped together
		// with the log model.
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				if(tMode.get() != TransferMode.PUBLIC_MODE) {
					throw new UnsupportedOperationException("creating new implicit version from serialized data");
				}

				org.bradetia.directory.schema.Context context = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);

				// An unknown category again gives a 204 with a warning log rather than an error.
				EventCategory eventCategory = context.getEventCategory(evlType);
				if(eventCategory == null) {

					log.warn("no matching EventCategory "+evlType);

					return Response.noContent().tag(eTag).cacheControl(cc).build();
				}

				EventLog eventLog = context.getEventLog(eventCategory);

				DbEventLogServerImpl dbEvl = DbEventLogServerImpl.of(eventLog);

				// Events are fetched with POID.ANY, and every event returned is converted.
				Set<Event> events = eventLog.getEvents(POID.ANY);

				// All event models share the single DbEventLogServerImpl built above, so each one
				// is paired with the same log model.
				List<DbEventServerImpl> dbEvents = events.stream()
						.map(event -> DbEventServerImpl.of(dbEvl, event))
						.collect(Collectors.toList());

				ResourceWrapper wrapper = new ResourceWrapper(dataService, dbEvents, new DataServerSerializationConfig(), dataService.getSource());
				wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", eventLog.getCreateTimestamp()), Pair.of("modifyTimestamp", eventLog.getModifyTimestamp())));
				wrapper.setContext(info);
				wrapper.setSpecialInstructions(newMap(Pair.of(ProcessingOptionType.EXPAND, "1")));

				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException | DirectoryException ex) {

				log.error("while creating EventLog", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			} catch (UnsupportedOperationException ex) {

				builder = Response.status(Status.NOT_IMPLEMENTED).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the event listing.
	 */
	@GET
	@Path("/contexts/{ctxtName}/logs/{evlType}/ev")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbEventsOfEventLog(@Context UriInfo info, 
			@Context Request request,
			@PathParam("ctxtName") String ctxtName, 
			@PathParam("evlType") String evlType) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return getDbEventsOfEventLogByInstance(info, request, dbId, ctxtName, evlType);
		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * GET .../ev/{eventId} returns one event of a category's log.
	 */
	@GET
	@Path("/dbs/{dbId}/contexts/{ctxtName}/logs/{evlType}/ev/{eventId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbEventOfEventLogByInstance(@Context UriInfo info, 
			@Context Request request,
			@PathParam("dbId") String dbId, @PathParam("ctxtName") String ctxtName,
			@PathParam("evlType") String evlType, @PathParam("eventId") String eventId) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				if(tMode.get() != TransferMode.PUBLIC_MODE) {
					throw new UnsupportedOperationException("creating new implicit version from serialized data");
				}

				org.bradetia.directory.schema.Context context = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);

				EventCategory eventCategory = context.getEventCategory(evlType);
				if(eventCategory == null) {

					log.warn("no matching EventCategory "+evlType);

					return Response.noContent().tag(eTag).cacheControl(cc).build();
				}

				EventLog eventLog = context.getEventLog(eventCategory);

				// The event id from the path is turned into a POID with the String constructor,
				// and the event is fetched from the log by it.
				Event event = eventLog.getEvent(new POID(eventId));
				DbEventLogServerImpl dbEvl = DbEventLogServerImpl.of(eventLog);
				DbEventServerImpl dbEvent = DbEventServerImpl.of(dbEvl, event);

				ResourceWrapper wrapper = new ResourceWrapper(dataService, dbEvent, new DataServerSerializationConfig(), dataService.getSource());
				// An event has one timestamp, so it is reported as both the create and the modify
				// time.
				wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", event.getTimeStamp()), Pair.of("modifyTimestamp", event.getTimeStamp())));
				wrapper.setContext(info);
				wrapper.setSpecialInstructions(newMap(Pair.of(ProcessingOptionType.EXPAND, "1")));

				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException | DirectoryException ex) {

				log.error("while creating EventLog", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			} catch (UnsupportedOperationException ex) {

				builder = Response.status(Status.NOT_IMPLEMENTED).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of the single event read.
	 */
	@GET
	@Path("/contexts/{ctxtName}/logs/{evlType}/ev/{eventId}")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getDbEventOfEventLog(@Context UriInfo info, 
			@Context Request request,
			@PathParam("ctxtName") String ctxtName, 
			@PathParam("evlType") String evlType,
			@PathParam("eventId") String eventId) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return getDbEventOfEventLogByInstance(info, request, dbId, ctxtName, evlType, eventId);

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * POST .../logs/{evlType}/ev converts the posted template into an event instance, appends it
	 * to the category's log and returns it.
	 */
	@POST
	@Path("/dbs/{dbId}/contexts/{ctxtName}/logs/{evlType}/ev")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createNewDbEventInEventLogByInstance(@Context UriInfo info, @Context Request request, 
			@PathParam("dbId") String dbId, @PathParam("ctxtName") final String ctxtName,
			@PathParam("evlType") String evlType, DataResource resource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			try {
				if(tMode.get() != TransferMode.PUBLIC_MODE) {
					throw new UnsupportedOperationException("creating new implicit version from serialized data");
				}

				DbEventTemplate eventTemplate = (DbEventTemplate)resource.getData();

				// As in log creation, the instance lookup makes an unknown dbId fail before the
				// context is resolved.
				dataService.getDbInstanceById(dbId);

				org.bradetia.directory.schema.Context context = dataService.getContextByInstanceTypeAndName(dbId, null, ctxtName);

				// The category comes from the template's event type, not from the evlType path
				// value.
				EventCategory eventCategory = context.getEventCategory(eventTemplate.getEventType());

				EventLog eventLog = context.getEventLog(eventCategory);

				// The template is turned into an EventInstance for this log, then added to the
				// log.
				EventInstance evi = eventTemplate.toEventInstance(eventLog);

				eventLog.addEvent(evi);
				DbEventLogServerImpl dbEvl = DbEventLogServerImpl.of(eventLog);
				DbEventServerImpl dbEvent = DbEventServerImpl.of(dbEvl, evi); 

				ResourceWrapper wrapper = new ResourceWrapper(dataService, dbEvent, new DataServerSerializationConfig(), dataService.getSource());
				// Timestamps in the response come from the template, not from the stored log.
				wrapper.setAdditionalMetaInfo(newMap(Pair.of("createTimestamp", eventTemplate.getTimeStamp()), Pair.of("modifyTimestamp", eventTemplate.getTimeStamp())));

				wrapper.setContext(info);
				wrapper.setSpecialInstructions(newMap(Pair.of(ProcessingOptionType.EXPAND, "1")));

				builder = Response.ok(wrapper).tag(eTag);

			} catch(IllegalArgumentException | DirectoryException ex) {

				log.error("while creating EventLog", ex);
				builder = Response.status(Status.CONFLICT).entity(ex.getMessage());

			} catch (IllegalStateException ex) {

				log.warn("fail to read IOSlot", ex);
				builder = Response.status(Status.INTERNAL_SERVER_ERROR).entity(ex.getMessage());
			} catch (UnsupportedOperationException ex) {

				builder = Response.status(Status.NOT_IMPLEMENTED).entity(ex.getMessage());
			}

		}

		return builder.cacheControl(cc).build();
	}

	/**
	 * Short form of event creation; as with log creation, evlType is only forwarded, and the
	 * template's event type chooses the log.
	 */
	@POST
	@Path("/contexts/{ctxtName}/logs/{evlType}/ev")
	@Produces({ MediaType.APPLICATION_JSON })
	public Response createNewDbEventInEventLog(@Context UriInfo info, @Context Request request, 
			@PathParam("ctxtName") String ctxtName, @PathParam("evlType") String evlType, 
			DataResource resource) 
					throws IOException {
		final EntityTag eTag = new EntityTag(LocalDateTime.now().toString());
		Response.ResponseBuilder builder = request.evaluatePreconditions(eTag);

		final CacheControl cc = new CacheControl();
		cc.setMaxAge(0);

		if (builder == null) {
			// for now we assume that resources are newly created at each request, so the freshness check never applies
			DataService dataService = (DataService) RestServiceController.findService(info.getBaseUri());

			String dbId = dataService.getDbInstanceIdByContextName(ctxtName);
			return createNewDbEventInEventLogByInstance(info, request, dbId, ctxtName, evlType, resource);

		}

		return builder.cacheControl(cc).build();
	}


}
