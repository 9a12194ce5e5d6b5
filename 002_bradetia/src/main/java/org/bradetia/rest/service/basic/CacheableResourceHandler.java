/*
 * Serves a JAX-RS test resource that shows HTTP conditional requests on a collection and its
 * items. The collection's last-modified time is kept in the BasicTestService found for the
 * request's base URI. Posting to the collection or deleting an item stamps that time with the
 * current moment, and reading the collection checks it against the client's preconditions. Item
 * handlers take their date from a custom request header, not from stored state. When
 * evaluatePreconditions returns a builder, that 304 or 412 response is sent instead of the normal
 * one.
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.util.StringHelper;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.jersey.message.internal.HttpDateFormat;

@Path("/")
public class CacheableResourceHandler
{  

  private static final Logger log = Logger.getLogger(CacheableResourceHandler.class);
  private static final String ANSI_C_ASCTIME_DATE_FORMAT_PATTERN = "EEE MMM d HH:mm:ss.SSS yyyy";

  public CacheableResourceHandler()
  {

  }
  
  @POST
  @Path("/cacheableObjectCollection")
  @Produces(MediaType.APPLICATION_JSON)
  public Response addCacheableObject(@Context UriInfo info)
  {
    CacheControl cc = new CacheControl();
    // Clients and caches may reuse the response for ten seconds before asking again.
    cc.setMaxAge(10);

    // Stamps the current time under this request path, so a later GET on the same path sees a
    // newer date and cannot get 304 for an older If-Modified-Since.
    addCollectionLastModified(info, false);

    return Response.ok("New object added to the collection!").cacheControl(cc).build();
  }

  @GET
  @Path("/cacheableObjectCollection")
  @Produces("application/json")
  public Response getCacheableObjectCollection(@Context UriInfo info, @Context Request grizzlyRequest, @Context javax.ws.rs.core.Request request)
      throws java.io.IOException, Exception
  {
    // Null when no date has been stored for this path yet; the preconditions check is then skipped
    // and a plain 200 goes out.
    Date lastModified = getCollectionLastModified(info);

    // evaluatePreconditions returns null when the request's conditions pass, otherwise a prefilled
    // builder such as 304 Not Modified.
    Response.ResponseBuilder builder = lastModified == null ? null : request.evaluatePreconditions(lastModified);    
    CacheControl cc = new CacheControl();
    cc.setMaxAge(10);
    
    if (builder == null)
    {
      // With a null date, lastModified adds no Last-Modified header.
      builder = Response.ok("Original non-cached collection!").lastModified(lastModified);
    }
    else
    {
      log.info("collection has been cached.");
    }
    
    return builder.cacheControl(cc).build();
  }
  
  @GET
  @Path("/cacheableObjectCollection/{id: [a-zA-Z0-9_/+%/-]+}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getCacheableObject(@Context UriInfo info, @Context Request grizzlyRequest, @Context javax.ws.rs.core.Request request, @PathParam("id") String id) throws java.io.IOException, Exception
  {
    Date lastModified = null;

    if (StringHelper.isNotEmpty(id))
    {
      // Without the custom header the date stays null, and the request is treated as
      // unconditional.
      lastModified = getObjectsLastModified(id, grizzlyRequest);
    }
      
    ResponseBuilder builder = lastModified == null ? null : request.evaluatePreconditions(lastModified);
    
    CacheControl cc = new CacheControl();
    cc.setMaxAge(10);
    
    if (builder == null)
    {
      builder = Response.ok("Original non-cached object!").lastModified(lastModified);
    }
    else
    {
      log.info("resource has been cached.");
    }

    return builder.cacheControl(cc).build();
  }
  
  @DELETE
  @Path("/cacheableObjectCollection/{id: [a-zA-Z0-9_/+%/-]+}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteCacheableObject(@Context UriInfo info, @Context Request grizzlyRequest, @Context javax.ws.rs.core.Request request, @PathParam("id") String id) throws ParseException 
  {
    Date lastModified = null;

    if (StringHelper.isNotEmpty(id))
    {
      lastModified = getObjectsLastModified(id, grizzlyRequest);
    }

    ResponseBuilder builder = lastModified == null ? null : request.evaluatePreconditions(lastModified);    

    if (builder == null)
    {

      // 202 Accepted; only this branch touches the collection date, so a refused delete leaves it
      // as it was.
      builder = Response.status(Response.Status.ACCEPTED).lastModified(lastModified);

      // With isDelete set, the item segment is cut off first so the date lands on the collection
      // path.
      addCollectionLastModified(info, true);
    }
    else
    {
      log.info("client is not up to date (send back 412)");
    }

    return builder.build();
  }
  
  @POST
  @Path("/cacheableObjectCollection/{id: [a-zA-Z0-9_/+%/-]+}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response updateCacheableObject(@Context UriInfo info, @Context Request grizzlyRequest, @Context javax.ws.rs.core.Request request, @PathParam("id") String id) throws ParseException 
  {
    Date lastModified = null;

    if (StringHelper.isNotEmpty(id))
    {
      lastModified = getObjectsLastModified(id, grizzlyRequest);
    }

    ResponseBuilder builder = lastModified == null ? null : request.evaluatePreconditions(lastModified);    
    CacheControl cc = new CacheControl();
    cc.setMaxAge(10);

    if (builder == null)
    {
      // A successful update answers 204 No Content; unlike delete, it does not stamp the
      // collection.
      builder = Response.noContent().lastModified(lastModified);
    }
    else
    {
      log.info("client is not up to date (send back 412)");
    }

    return builder.cacheControl(cc).build();
  }

  private Date getObjectsLastModified(String id, Request grizzlyRequest) throws ParseException
  {
    Date lastModified = null;
    
    // Any HTTP date format that HttpDateFormat.readDate accepts works here; other text raises
    // ParseException, which the handlers pass on.
    String lastModifiedStr = grizzlyRequest.getHeader("Object_test_lastmodified");
    
    if (StringHelper.isNotEmpty(lastModifiedStr))
    {
      lastModified = HttpDateFormat.readDate(lastModifiedStr);
    }
    
    return lastModified;
  }
  
  private Date getCollectionLastModified(UriInfo info)
  {
    // The service registered for the base URI must be a BasicTestService, or the cast throws
    // ClassCastException.
    BasicTestService basicTestService = (BasicTestService)RestServiceController.findService(info.getBaseUri());
    
    return basicTestService.getCollectionLastModifiedDate(info.getRequestUri().getPath());
  }
  
  private void addCollectionLastModified(UriInfo info, boolean isDelete)     
  {
    String path;

    if (isDelete)
    {
      String tempPath = info.getRequestUri().getPath();

      int lastIndex = tempPath.lastIndexOf("/");

      // For "/cacheableObjectCollection/42" the last slash is at index 26, giving
      // "/cacheableObjectCollection".
      path = tempPath.substring(0, lastIndex);
    }
    else
    {
      path = info.getRequestUri().getPath();
    }

    BasicTestService basicTestService = (BasicTestService)RestServiceController.findService(info.getBaseUri());

    basicTestService.addCollectionLastModifiedDate(path, new Date());
  }
  
  
}
