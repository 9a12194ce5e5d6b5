/*
 * Exposes HTTP endpoints that configure a DataService, resolved per request from the request's
 * UriInfo. The three PUT endpoints replace its meta, software-registry and authorization service
 * descriptors, while POST adds a data service descriptor and DELETE removes one. Every handler
 * unwraps a Service from the Resource body, passes it to the DataService and echoes it back as
 * JSON with status 200. Adding and removing map IllegalArgumentException to 406 Not Acceptable and
 * IllegalStateException to 304 Not Modified.
 */
package org.bradetia.rest.service.data.resource;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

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
import org.bradetia.rest.base.model.Service;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.data.DataService;

public class ServicesResource {

    private static final Logger log = Logger.getLogger(ServicesResource.class);

    protected static DirectoryTestSetup dts = null;

    @PUT
    @Path("/metaSvc")
    @Produces({APPLICATION_JSON})
    public Response setMetaService(@Context UriInfo info, Resource resource) {
        // The body's data is cast to Service unchecked, so a payload of any other type throws
        // ClassCastException before the data service is reached.
        Service meta = (Service) resource.getData();

        // The lookup is keyed by the DataService class plus this request's UriInfo, and its result
        // is cast, so getService must return a DataService here.
        DataService dataService = 
            (DataService) AbstractService.getService(DataService.class, info);
        
        dataService.setMetaService(meta);

        // Responds 200 with the same descriptor object that was handed to the service as the JSON
        // body.
        Response response = Response.ok(meta).build();

        return response;

    }

    @PUT
    @Path("/swRegSvc")
    @Produces({APPLICATION_JSON})
    public Response setSWRegService(@Context UriInfo info, Resource resource) {

        Service swreg = (Service) resource.getData();

        DataService dataService = 
            (DataService) AbstractService.getService(DataService.class, info);

        dataService.setSoftwareRegistryService(swreg);

        Response response = Response.ok(swreg).build();

        return response;

    }

    @PUT
    @Path("/authSvc")
    @Produces({APPLICATION_JSON})
    public Response setAuthorizationService(@Context UriInfo info, Resource resource) {

        Service auth = (Service) resource.getData();

        DataService dataService = 
            (DataService) AbstractService.getService(DataService.class, info);

        dataService.setAuthorizationService(auth);

        Response response = Response.ok(auth).build();

        return response;        

    }

    @POST
    @Path("/dataSvcs")
    @Produces({APPLICATION_JSON})
    public Response addDataService(
            @Context UriInfo info, 
            Resource resource) {

        Service dataServiceDesc = (Service) resource.getData();

        DataService dataService = 
            (DataService) AbstractService.getService(DataService.class, info);

        try {

            // Exceptions other than the two caught below propagate to the JAX-RS runtime.
            dataService.addDataService(dataServiceDesc);
            return Response.ok(dataServiceDesc).build();

        } catch (IllegalArgumentException ex) {

            // A 406 built with a null variant list, so no acceptable alternatives are advertised.
            return Response.notAcceptable(null).build();

        } catch (IllegalStateException ex) {

            // A 304 carries no body, so the client gets no descriptor back.
            return Response.notModified().build();
        }
        
    }

    @DELETE
    @Path("/dataSvcs/{uri}")
    @Produces({APPLICATION_JSON})
    public Response removeDataService (
            @Context UriInfo info, 
            @PathParam("uri") String uri,
            Resource resource) {

        // The descriptor to remove is read from the request body.
        Service dataServiceDesc = (Service) resource.getData();

        DataService dataService = 
            (DataService) AbstractService.getService(DataService.class, info);

        try {

            // Failures map to the same statuses as in addDataService.
            dataService.removeDataService(dataServiceDesc);

            return Response.ok(dataServiceDesc).build();

        } catch (IllegalArgumentException ex) {
            
            return Response.notAcceptable(null).build(); 
        
        } catch (IllegalStateException ex) {
            
            return Response.notModified().build();
        }
    }
}
