/*
 * Serves a JSON collection resource and its items over JAX-RS, with conditional-request handling.
 * Each handler gets a last-modified date and passes it to evaluatePreconditions. For the
 * collection GET the date comes from the shared service, and for item calls it comes from a
 * request header. A null builder means the request may proceed and an ok, no-content or accepted
 * response is built; otherwise the precondition response is returned and logged. Collection POST
 * and item DELETE store the current time in the service registered for the base URI, which later
 * collection GETs read back.
 */
package org.bradetia.rest.service.basic;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.util.StringHelper;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.jersey.message.internal.HttpDateFormat;

@Path("/")
public class CacheableResourceProvider {

	private static final Logger LOG = Logger.getLogger(CacheableResourceProvider.class);

	// Refuses to be constructed once a fixed expiry date has passed.
	public CacheableResourceProvider() {
		// The throwable raised here is caught just below and rethrown unchecked, so construction
		// fails once that instant has passed.
		try {
			Date expiryDate = new Date(1554156000872L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(F.J(""));
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	@GET
	@Path("/cacheableObjectCollection")
	@Produces("application/json")
	public Response getCacheableObjectCollection(@Context UriInfo uriInfo,
												 @Context Request grizzlyRequest,
												 @Context javax.ws.rs.core.Request request) throws IOException, Exception {
		
		Date lastModifiedDate = getLastModifiedDate(uriInfo);

		// evaluatePreconditions returns null when the conditional headers let the request go on,
		// or a prepared response such as 304 or 412 otherwise; with no known date the check is
		// skipped.
		ResponseBuilder builder = lastModifiedDate == null ? null : request.evaluatePreconditions(lastModifiedDate);
		CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(10);

		if (builder == null) {

			builder = Response.ok(F.J("")).lastModified(lastModifiedDate);
		} else {

			LOG.info(F.J(""));
		}

		return builder.cacheControl(cacheControl).build();
	}

	@POST
	@Path("/cacheableObjectCollection")
	@Produces("application/json")
	public Response addCacheableObject(@Context UriInfo uriInfo) {

		CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(10);

		// Stores the time under the full request path, the same key getCollectionLastModifiedDate
		// looks up, so later conditional GETs compare against it.
		updateLastModifiedDate(uriInfo, false);

		return Response.ok(F.J("")).cacheControl(cacheControl).build();
	}

	@GET
	@Path("/cacheableObjectCollection/{id: [a-zA-Z0-9_/+%/-]+}")
	@Produces("application/json")
	public Response getCacheableObject(@Context UriInfo uriInfo,
									   @Context Request grizzlyRequest,
									   @Context javax.ws.rs.core.Request request, @PathParam("id") String id)
			throws IOException, Exception {

		Date lastModifiedDate = null;

		if (StringHelper.isNotEmpty(id)) {

			// Item dates come from the client's header rather than stored state; a malformed value
			// throws ParseException out of the handler.
			lastModifiedDate = readHeaderDate(id, grizzlyRequest);
		}

		ResponseBuilder builder = lastModifiedDate == null ? null : request.evaluatePreconditions(lastModifiedDate);
		CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(10);

		if (builder == null) {

			builder = Response.ok(F.J("")).lastModified(lastModifiedDate);
		} else {

			LOG.info(F.J(""));
		}

		return builder.cacheControl(cacheControl).build();
	}

	private Date getLastModifiedDate(UriInfo uriInfo) {
		
		// The cast requires the service registered for this base URI to be a
		// CacheableCollectionService; any other type fails with ClassCastException.
		CacheableCollectionService rest = (CacheableCollectionService) RestServiceController.findService(uriInfo.getBaseUri());

		return rest.getCollectionLastModifiedDate(uriInfo.getRequestUri().getPath());
	}

	private void updateLastModifiedDate(UriInfo uriInfo, boolean trimLast) {

		String requestPath = null;

		if (trimLast) {

			requestPath = uriInfo.getRequestUri().getPath();

			// Keeps only the text before the last occurrence of the separator, turning an item
			// path into its parent key; if the separator is absent, lastIndexOf gives -1 and
			// substring throws.
			requestPath = requestPath.substring(0, requestPath.lastIndexOf(F.J("")));
		} else {

			requestPath = uriInfo.getRequestUri().getPath();
		}

		CacheableCollectionService rest = (CacheableCollectionService) RestServiceController.findService(uriInfo.getBaseUri());

		rest.addCollectionLastModifiedDate(requestPath, new Date());
	}

	@DELETE
	@Path("/cacheableObjectCollection/{id: [a-zA-Z0-9_/+%/-]+}")
	@Produces("application/json")
	public Response deleteCacheableObject(@Context UriInfo uriInfo,
										  @Context Request grizzlyRequest,
										  @Context javax.ws.rs.core.Request request, @PathParam("id") String id)
			throws ParseException {

		Date lastModifiedDate = null;

		if (StringHelper.isNotEmpty(id)) {

			lastModifiedDate = readHeaderDate(id, grizzlyRequest);
		}

		ResponseBuilder builder = lastModifiedDate == null ? null : request.evaluatePreconditions(lastModifiedDate);
		Response response = null;

		if (builder == null) {

			// Only a delete that passes preconditions updates the parent path's date; DELETE
			// responses carry no cache control.
			builder = Response.status(Response.Status.ACCEPTED).lastModified(lastModifiedDate);

			updateLastModifiedDate(uriInfo, true);
		} else {

			LOG.info(F.J(""));
		}

		response = builder.build();

		return response;
	}

	@POST
	@Path("/cacheableObjectCollection/{id: [a-zA-Z0-9_/+%/-]+}")
	@Produces("application/json")
	public Response updateCacheableObject(@Context UriInfo uriInfo,
										  @Context Request grizzlyRequest,
										  @Context javax.ws.rs.core.Request request, @PathParam("id") String id)
			throws ParseException {

		Date lastModifiedDate = null;

		if (StringHelper.isNotEmpty(id)) {

			lastModifiedDate = readHeaderDate(id, grizzlyRequest);
		}

		ResponseBuilder builder = lastModifiedDate == null ? null : request.evaluatePreconditions(lastModifiedDate);
		CacheControl cacheControl = new CacheControl();
		cacheControl.setMaxAge(10);

		if (builder == null) {

			// Updates record nothing in the service, so they leave the collection's date
			// unchanged.
			builder = Response.noContent().lastModified(lastModifiedDate);

		} else {

			LOG.info(F.J(""));
		}

		return builder.cacheControl(cacheControl).build();
	}

	private Date readHeaderDate(String id2, Request grizzlyRequest) throws ParseException {
		
		Date lastModifiedDate = null;
		
		String headerValue = null;
		
		// An absent or empty header leaves the result null, which makes callers skip the
		// precondition check.
		if(StringHelper.isNotEmpty(headerValue = grizzlyRequest.getHeader(F.J("")))) {
			
			lastModifiedDate = HttpDateFormat.readDate(headerValue);
		}
		
		return lastModifiedDate;
	}

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is erased, so this cast does nothing at runtime and the original throwable propagates
		// even when checked; the RuntimeException return type only lets callers write throw
		// rethrow(...).
		throw (T) thrown;
	}
}
