/*
 * Provides test endpoints, each of which produces a fixed HTTP outcome. The routes named by
 * numeric codes, across GET, PUT, POST and DELETE, always throw. Most throw a RestException that
 * RestExceptionFactory builds from a code, a cause and sometimes extra key=value strings; the rest
 * throw a plain runtime exception. Mapping those exceptions to responses happens outside this
 * class. The PUT201, PUT200, POST201 and POST200 routes accept only the body "test" and answer 201
 * with a Location the first time and 200 afterwards, tracked in static fields shared by every
 * instance and request. DELETE200 succeeds once and then fails.
 */
package org.bradetia.rest.service.basic;

import java.net.URI;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.exception.RestException;
import org.bradetia.rest.base.exception.RestExceptionFactory;
import org.bradetia.rest.base.resource.ResourceWrapper;

@Path("/")
public class StatusCodeResource
{
  private static final Logger log = Logger.getLogger(StatusCodeResource.class);

  /**
   * Each of these four fields stays null until its route first accepts the body "test", and then
   * keeps that text. Being static, the state survives across the per-request resource instances.
   */
  private static String put201 = null;
  private static String put200 = null;
  private static String post200 = null;
  private static String post201 = null;
  /**
   * Only its nullness matters: non-null means DELETE200 has not yet succeeded, and the first
   * success sets it to null for good.
   */
  private static String delete200 = "this String is to be removed";

  public StatusCodeResource()
  {
  }
  
  /*
   * Intended http error codes to be explicitley tested
   */
  @Path("/10011unexpected")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper getIntended10011unexpected(@Context UriInfo info) throws RestException
  {
    // The NullPointerException is thrown bare, not wrapped in a RestException, so the response
    // depends entirely on how the surrounding handling treats unchecked exceptions.
    throw new NullPointerException();
  }

  @Path("/10011")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper getIntended10011(@Context UriInfo info) throws RestException
  {
    // The trailing arguments are passed as key=value strings; how they are parsed and placed in
    // the response is left to RestExceptionFactory.
    throw RestExceptionFactory.createRestException("10011", new IllegalArgumentException("just dont do it"), 
                                                            "developersMessage=if you see this, everything is fine",
                                                            "userMessage=Server error",
                                                            "property=anyProperty");
  }

  /*
   * Not intended (unexpected) http error codes
   */
  @Path("/10011x")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10011x(@Context UriInfo info) throws RestException
  {
    // The code passed is "100111", which differs from the "10011x" in the route path.
    throw RestExceptionFactory.createRestException("100111", new IllegalArgumentException("just dont do it"),
                                                            "developersMessage=if you see this, everything is fine. Normally, you would find further information here",
                                                            "userMessage=Specific server error.",
                                                            "property=anyProperty");
  }

  @Path("/10012")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10012(@Context UriInfo info)
  {    
    // This is a plain IllegalArgumentException with no code, so it reaches the same handling path
    // as the bare exception on /10011unexpected.
    throw new IllegalArgumentException("not supported yet");
  }

  @Path("/10013")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10013(@Context UriInfo info) throws RestException
  {    
    // This route uses an IllegalStateException cause and also passes developer and user messages,
    // unlike the shorter calls below that pass only a code and a cause.
    throw RestExceptionFactory.createRestException("10013", new IllegalStateException("resource is temporarily not available"), 
                                                            "developersMessage=Test case for res. temp. not avail. Normally, you would find further information here",
                                                            "userMessage=Resource temp. not available. Try again later.",
                                                            "property=anyProperty");
  }

  @Path("/10021")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10021(@Context UriInfo info) throws RestException
  {    
    // This is the first of four GET routes, 10021 to 10024, that each pass only a code and a cause
    // message.
    throw RestExceptionFactory.createRestException("10021", new IllegalArgumentException("no credentials"));
  }

  @Path("/10022")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10022(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10022", new IllegalArgumentException("no user"));
  }

  @Path("/10023")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10023(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10023", new IllegalArgumentException("wrong credentials"));
  }

  @Path("/10024")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10024(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10024", new IllegalArgumentException("Access denied"));
  }

  /*
   * PUT intended http error codes to be explicitley tested
   */
  @Path("/PUT201")
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  public Response put201(@Context UriInfo info, String text) throws RestException
  {        
    // Only the exact body "test" is accepted; null, empty or any other text, including "Test",
    // throws code 10033.
    if (text != null && text.equals("test"))
    {
      // Example: the first PUT of "test" sets the field and returns 201 with the body echoed;
      // every later one finds it set and returns 200 with the same body.
      if (put201 == null)
      {
        put201 = text;

        // The Location is a fixed URI that does not depend on the request.
        return Response.created(URI.create("http://somewhere/put201")).entity(text).build();
      }
      else
      {
        return Response.ok().entity(text).build();
      }
    }
    else
    {
      throw RestExceptionFactory.createRestException("10033", new IllegalArgumentException("empty texts are not allowed"));
    }
  }

  @Path("/PUT200")
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  public Response put200(@Context UriInfo info, String text) throws RestException
  {        
    if (text != null && text.equals("test"))
    {
      // This route checks its own field, so its first success is independent of PUT201.
      if (put200 == null)
      {
        put200 = text;

        return Response.created(URI.create("http://somewhere/put201")).entity(text).build();
      }
      else
      {
        return Response.ok().entity(text).build();
      }
    }
    else
    {
      throw RestExceptionFactory.createRestException("10033", new IllegalArgumentException("empty texts are not allowed"));
    }
  }

  /*
   * PUT not intended (unexpected) http error codes
   */
  @Path("/10031")
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10031(@Context UriInfo info) throws RestException
  {    
    // Each PUT route from 10031 to 10034 ignores any request body and throws its path's code with
    // a different cause message.
    throw RestExceptionFactory.createRestException("10031", new IllegalArgumentException("not allowed"));
  }

  @Path("/10032")
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10032(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10032", new IllegalArgumentException("not found"));
  }

  @Path("/10033")
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10033(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10033", new IllegalArgumentException("faulty content"));
  }

  @Path("/10034")
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10034(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10034", new IllegalArgumentException("faulty query"));
  }


  /*
   * POST intended http error codes to be explicitley tested
   */
  @Path("/POST201")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public Response post201(@Context UriInfo info, String text) throws RestException
  {        
    // Here the rejection code is 10043, the POST counterpart of the PUT routes' 10033.
    if (text != null && text.equals("test"))
    {
      if (post201 == null)
      {
        post201 = text;

        return Response.created(URI.create("http://somewhere/post201")).entity(text).build();
      }
      else
      {
        return Response.ok().entity(text).build();
      }
    }
    else
    {
      throw RestExceptionFactory.createRestException("10043", new IllegalArgumentException("empty texts are not allowed"));
    }
  }
  
  @Path("/POST200")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public Response post200(@Context UriInfo info, String text) throws RestException
  {        
    if (text != null && text.equals("test"))
    {
      // This route has its own field, so POST200 and POST201 each return 201 exactly once.
      if (post200 == null)
      {
        post200 = text;

        return Response.created(URI.create("http://somewhere/post200")).entity(text).build();
      }
      else
      {
        return Response.ok().entity(text).build();
      }
    }
    else
    {
      throw RestExceptionFactory.createRestException("10043", new IllegalArgumentException("empty texts are not allowed"));
    }
  }

  /*
   * POST not intended (unexpected) http error codes
   */
  @Path("/10041")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10041(@Context UriInfo info) throws RestException
  {    
    // Each POST route from 10041 to 10044 mirrors the PUT group, throwing its path's code with the
    // same cause messages.
    throw RestExceptionFactory.createRestException("10041", new IllegalArgumentException("not allowed"));
  }

  @Path("/10042")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10042(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10042", new IllegalArgumentException("not found"));
  }

  @Path("/10043")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10043(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10043", new IllegalArgumentException("faulty content"));
  }

  @Path("/10044")
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10044(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10044", new IllegalArgumentException("faulty query"));
  }

  /*
   * GET not intended (unexpected) http error codes
   */
  @Path("/10051")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10051(@Context UriInfo info) throws RestException
  {    
    // Each GET route from 10051 to 10055 throws its path's code with a different cause message.
    throw RestExceptionFactory.createRestException("10051", new IllegalArgumentException("not allowed"));
  }

  @Path("/10052")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10052(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10052", new IllegalArgumentException("not found"));
  }

  @Path("/10053")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10053(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10053", new IllegalArgumentException("faulty content"));
  }

  @Path("/10054")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10054(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10054", new IllegalArgumentException("faulty query"));
  }

  @Path("/10055")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10055(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10055", new IllegalArgumentException("longer longer available"));
  }

  @Path("/10056")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10056(@Context UriInfo info)
  {    
    // UnsupportedOperationException is thrown with no code, like the bare exceptions above.
    throw new UnsupportedOperationException("not supported yet");
  }

  
  /*
   * DELETE intended http error codes to be explicitley tested
   */
  @Path("/DELETE200")
  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public Response delete200(@Context UriInfo info) throws RestException
  {        
    // Example: the first DELETE returns 200 and clears the field; every later one finds it null
    // and throws 10062 for as long as the class stays loaded.
    if (delete200 != null)
    {
      delete200 = null;

      return Response.ok().build();
    }
    else
    {
      // The failure uses code 10062, the same code that the /10062 route always throws.
      throw RestExceptionFactory.createRestException("10062", new IllegalArgumentException("not found"));
    }
  }

  /*
   * DELETE not intended (unexpected) http error codes
   */
  @Path("/10061")
  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10061(@Context UriInfo info) throws RestException
  {    
    // Each DELETE route from here on throws its path's code with the same cause messages as the
    // other method groups.
    throw RestExceptionFactory.createRestException("10061", new IllegalArgumentException("not allowed"));
  }

  @Path("/10062")
  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10062(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10062", new IllegalArgumentException("not found"));
  }

  @Path("/10064")
  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public ResourceWrapper get10064(@Context UriInfo info) throws RestException
  {    
    throw RestExceptionFactory.createRestException("10064", new IllegalArgumentException("faulty query"));
  }
  
  

}
