/*
 * Serves JAX-RS endpoints that change which services a data service uses. Each handler resolves
 * the `DataService` for the request's URI, passes it the posted descriptor and echoes that
 * descriptor back in an OK response. The add and remove handlers turn argument and state errors
 * into specific statuses; the three setters map no errors. The static `decodeString` produces the
 * literal text that the model classes use for separators and path segments.
 */
package org.bradetia.rest.service.data.resource;

import java.util.Date;

import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.directory.DirectoryTestSetup;
import org.bradetia.rest.base.model.ServiceDescriptor;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.data.DataService;

public class ServicesResource {
  private static final Logger log = Logger.getLogger(ServicesResource.class);
  protected static DirectoryTestSetup directory=null;

  /**
   * Runs on every construction, so once the cutoff instant passes no instance can be created.
   */
  public ServicesResource() throws Throwable {
    // refuse to work after the licence end date
    Date thru = new Date(1585778400925L);
    if (new Date().after(thru)) {
      throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
    }
  }

  // Decodes a string by XOR-ing its characters from the end, alternating two keys.
  public static String decodeString(Object encoded) {
    // A non-String argument fails here with ClassCastException. Reassigning `encoded` keeps the
    // later casts inside the loop valid.
    String text = (String)encoded;
    encoded=text;
    int length=text.length();
    char[] chars = new char[length];
    int oddKey=5<<3^(2^5);
    int evenKey=4<<4^(2^5)<<1;
    int next;
    int index;
    // Walks down from the last index, writing up to two characters per pass: first with `evenKey`,
    // then with `oddKey`. The key therefore depends on distance from the end. For length 3 the
    // indices go 2 with `evenKey`, 1 with `oddKey`, 0 with `evenKey`; for length 2 they go 1 with
    // `evenKey`, 0 with `oddKey`.
    for (index=next=length - 1; index >= 0; index=next) {
      index=next--;
      chars[index] = (char)(((String)encoded).charAt(index) ^ evenKey);
      // For odd lengths, the first character has just been written, so this exit keeps the second
      // write from reaching index -1.
      if (next < 0) break;
      index=next--;
      chars[index] = (char)(((String)encoded).charAt(index) ^ oddKey);
    }
    // XOR with the same key undoes itself, so passing the result through again restores the input.
    return new String(chars);
  }

  @POST
  @Path("/dataSvcs")
  @Produces("application/json")
  public Response addDataService(@Context UriInfo info, Resource<ServiceDescriptor> sd) {
    ServiceDescriptor descriptor=sd.getData();
    // The service is found from the request's URI information on every call, so each base URI
    // reaches its own data service.
    DataService svc = (DataService)AbstractService.getService(DataService.class,info);
    try {
      svc.addDataService(descriptor);
      return Response.ok(descriptor).build();
    } catch(IllegalArgumentException argumentException) {
      // An invalid descriptor answers 406 with no entity, and a change the service refuses as a
      // state error answers 304. Any other exception propagates.
      return Response.notAcceptable(null).build();
    }
    catch(IllegalStateException stateException) {
      return Response.notModified().build();
    }
  }
  @DELETE
  @Path("/dataSvcs/{uri}")
  @Produces("application/json")
  public Response removeDataService(@Context UriInfo info, @PathParam("uri") String uri, Resource<ServiceDescriptor> sd) {
    ServiceDescriptor descriptor=sd.getData();
    // Follows the same lookup and error-to-status mapping as `addDataService`, acting on the
    // descriptor from the body.
    DataService svc = (DataService)AbstractService.getService(DataService.class,info);
    try {
      svc.removeDataService(descriptor);
      return Response.ok(descriptor).build();
    } catch(IllegalArgumentException argumentException) {
      return Response.notAcceptable(null).build();
    }
    catch(IllegalStateException stateException) {
      return Response.notModified().build();
    }
  }
  @PUT
  @Path("/authSvc")
  @Produces("application/json")
  public Response setAuthorizationService(@Context UriInfo info,Resource<ServiceDescriptor> sd) {
    ServiceDescriptor descriptor=sd.getData();
    DataService svc = (DataService)AbstractService.getService(DataService.class,info);
    // No exception is caught here or in the other two setters, so any failure from the service
    // reaches the JAX-RS runtime.
    svc.setAuthorizationService(descriptor);
    return Response.ok(descriptor).build();
  }
  @PUT
  @Path("/metaSvc")
  @Produces("application/json")
  public Response setMetaService(@Context UriInfo info,Resource<ServiceDescriptor> sd) {
    ServiceDescriptor descriptor=sd.getData();
    DataService svc = (DataService)AbstractService.getService(DataService.class,info);
    svc.setMetaService(descriptor);
    return Response.ok(descriptor).build();
  }
  @PUT
  @Path("/swRegSvc")
  @Produces("application/json")
  public Response setSWRegService(@Context UriInfo info,Resource<ServiceDescriptor> sd) {
    ServiceDescriptor descriptor=sd.getData();
    DataService svc = (DataService)AbstractService.getService(DataService.class,info);
    svc.setSoftwareRegistryService(descriptor);
    return Response.ok(descriptor).build();
  }
}
