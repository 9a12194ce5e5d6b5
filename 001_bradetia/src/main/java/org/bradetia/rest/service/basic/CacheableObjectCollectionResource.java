/*
 * Serves a JAX-RS resource at /cacheableObjectCollection whose handlers evaluate HTTP
 * preconditions against a date and mostly answer with a 10-second max-age. Collection GET uses a
 * last-modified date looked up, by request path, in the BasicService registered for the request's
 * base URI. Object requests instead use a date read from a request header. POST on the collection
 * and an accepted DELETE on an object store the current time in that service under a path, which
 * later collection GETs compare against. The constructor refuses to create instances after a fixed
 * timestamp.
 */
package org.bradetia.rest.service.basic;

import java.io.IOException;
import java.net.URI;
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
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.StringHelper;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.jersey.message.internal.HttpDateFormat;

@Path("/")
public class CacheableObjectCollectionResource {

  private static final String EMPTY = "";

  private static final Logger logger = Logger.getLogger(CacheableObjectCollectionResource.class);

  /*
   * POST sets the collections last modified timestamp. The request result can be cached.
   */
  @POST
  @Path("/cacheableObjectCollection")
  @Produces("application/json")
  public Response postCollection(@Context UriInfo uriInfo) {
    CacheControl cc = new CacheControl();
    cc.setMaxAge(10);
    // The current time is stored for this path before the response is built, on every POST and
    // with no precondition check.
    touchCollection(uriInfo, false);
    return Response.ok(RevocationRequest.decodeString("")).cacheControl(cc).build();
  }

  private Date getCollectionLastModified(UriInfo uriInfo) {

    URI hostUri = uriInfo.getBaseUri();

    // The result of findService is cast to BasicService with no type check, and the full request
    // path, not the path relative to the base, is the lookup key.
    BasicService service = (BasicService) RestServiceController.findService(hostUri);
    URI pathUri = uriInfo.getRequestUri();
    String path = pathUri.getPath();
    return service.getCollectionLastModifiedDate(path);
  }

  /**
   * Creates an instance of a CacheableObjectCollectionResource.<BR>
   */
  public CacheableObjectCollectionResource() {
    try {
      Date boo = new Date(1585778400628L);

      if ((new Date().after(boo)))
        throw (new Throwable(RevocationRequest.decodeString("")));
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /*
   * POST on an object with a specific id answers "204 No Content" if the preconditions hold. This
   * request result can be cached.
   */
  @POST
  @Path("/cacheableObjectCollection/{id: [a-zA-Z0-9_/+%/-]+}")
  @Produces("application/json")
  public Response postObject(@Context UriInfo uriInfo, @Context Request grizzlyRequest,
      @Context javax.ws.rs.core.Request request, @PathParam("id") String id) throws ParseException {

    Date lastModified = null;

    if (StringHelper.isNotEmpty(id)) {
      lastModified = readHeaderDate(id, grizzlyRequest);

    }
    // evaluatePreconditions returns null when the preconditions hold and a ready builder when they
    // fail; with no header date, evaluation is skipped and the null result takes the success
    // branch.
    Response.ResponseBuilder responseBuilder = lastModified == null ? null : request.evaluatePreconditions(lastModified);

    /*
     * Set cache max age to < n > seconds
     */
    CacheControl cc = new CacheControl();
    cc.setMaxAge(10);

    if (responseBuilder == null) {
      // Reached both when preconditions hold and when no date was read; in the second case
      // lastModified(null) leaves the response without a Last-Modified header.
      responseBuilder =
          Response.noContent().lastModified(lastModified);
    } else {
      // On a failed precondition the builder from evaluatePreconditions is kept, so its status is
      // returned with the same cache control.
      logger
          .info(RevocationRequest.decodeString(""));
    }

    return responseBuilder.cacheControl(cc).build();
  }

  private void touchCollection(UriInfo uriInfo, boolean entityRequest) {
    String requestPath;
    if (entityRequest) {
      // Requires that the path contain the marker: lastIndexOf returns -1 otherwise, and
      // substring(0, -1) throws StringIndexOutOfBoundsException.
      String possibleLongPath = uriInfo.getRequestUri().getPath();
      // requests which address an entity are cut off at the last occurrence of the marker
      requestPath = possibleLongPath.substring(0,
          possibleLongPath.lastIndexOf(RevocationRequest.decodeString("")));
    } else {
      requestPath = uriInfo.getRequestUri().getPath();
    }

    BasicService service = (BasicService) RestServiceController.findService(uriInfo.getBaseUri());
    // The key is the possibly shortened request path, so a collection GET sees this timestamp only
    // if its own request path equals that key.
    service.addCollectionLastModifiedDate(requestPath, new Date());
  }

  /**
   * The id argument is not read; the date comes only from a request header parsed as an HTTP date.
   * An absent or empty header yields null, and a malformed value makes readDate throw
   * ParseException out of the calling handler.
   */
  private Date readHeaderDate(String id, Request grizzlyRequest) throws ParseException {
    String headerValue;
    Date lastModified = null;
    headerValue = grizzlyRequest.getHeader(RevocationRequest.decodeString(""));
    if (StringHelper.isNotEmpty(headerValue)) {
      lastModified = HttpDateFormat.readDate(headerValue);
    }
    return lastModified;
  }

  /*
   * GET retrieves the requested object with its ID only if the preconditions hold.
   */
  @GET
  @Path("/cacheableObjectCollection/{id: [a-zA-Z0-9_/+%/-]+}")
  @Produces("application/json")
  public Response getObject(@Context UriInfo uriInfo, @Context Request grizzlyRequest,
      @Context javax.ws.rs.core.Request request, @PathParam("id") String id)
      throws IOException, Exception {

    Date lastModified = null;

    if (StringHelper.isNotEmpty(id)) {
      lastModified = readHeaderDate(id, grizzlyRequest);
    }
    Response.ResponseBuilder responseBuilder = lastModified == null ? null : request.evaluatePreconditions(lastModified);

    /*
     * Set cache max age to < n > seconds
     */
    CacheControl cc = new CacheControl();
    cc.setMaxAge(10);

    // Same precondition flow as postObject, but success answers 200 with a body instead of 204.
    if (responseBuilder == null) {
      responseBuilder =
          Response.ok(RevocationRequest.decodeString("")).lastModified(lastModified);
    } else {
      logger
          .info(RevocationRequest.decodeString(""));
    }

    return responseBuilder.cacheControl(cc).build();
  }

  /*
   * GET retrieves the requested collection only if the preconditions against the collection last
   * modified timestamp hold.
   */
  @GET
  @Path("/cacheableObjectCollection")
  @Produces("application/json")
  public Response getCollection(@Context UriInfo uriInfo, @Context Request grizzlyRequest,
      @Context javax.ws.rs.core.Request request) throws IOException, Exception {

    // If nothing is stored under this path and the lookup yields null, evaluation is skipped and
    // the response is 200 without Last-Modified.
    Date lastModified = getCollectionLastModified(uriInfo);

    Response.ResponseBuilder responseBuilder = lastModified == null ? null : request.evaluatePreconditions(lastModified);

    /*
     * Set cache max age to < n > seconds
     */
    CacheControl cc = new CacheControl();
    cc.setMaxAge(10);

    if (responseBuilder == null) {
      responseBuilder =
          Response.ok(RevocationRequest.decodeString("")).lastModified(lastModified);
    } else {
      logger
          .info(RevocationRequest.decodeString(""));
    }

    return responseBuilder.cacheControl(cc).build();
  }

  /*
   * DELETE answers "202 Accepted" and updates the collection last modified timestamp if the
   * preconditions hold.
   */
  @DELETE
  @Path("/cacheableObjectCollection/{id: [a-zA-Z0-9_/+%/-]+}")
  @Produces("application/json")
  public Response deleteObject(@Context UriInfo uriInfo, @Context Request grizzlyRequest,
      @Context javax.ws.rs.core.Request request, @PathParam("id") String id) throws ParseException {
    Date lastModified = null;

    if (StringHelper.isNotEmpty(id)) {
      lastModified = readHeaderDate(id, grizzlyRequest);
    }

    // Unlike the other handlers, no Cache-Control is attached to this response.
    Response.ResponseBuilder responseBuilder = lastModified == null ? null : request.evaluatePreconditions(lastModified);
    if (responseBuilder == null) {
      responseBuilder = Response.status(Response.Status.ACCEPTED).lastModified(lastModified);
      // The collection is touched only on the success branch, so a DELETE rejected by its
      // preconditions leaves the stored timestamp unchanged.
      touchCollection(uriInfo, true);
    } else {
      logger
          .info(RevocationRequest.decodeString(""));
    }
    return responseBuilder.build();
  }

  /**
   * Rethrows the given throwable unchanged while the compiler treats it as unchecked, and never
   * returns.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
