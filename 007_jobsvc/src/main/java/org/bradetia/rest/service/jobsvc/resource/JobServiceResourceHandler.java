/*
 * Serves JSON views of a job service and two POST actions through JAX-RS. Each handler resolves
 * the JobSvcService for the request URI, reads or changes data through its job service, wraps the
 * result in a ResourceWrapper with a JobServiceSerializationConfig and the service source, and
 * attaches the request context. The GET handlers share one pattern: build a time-based entity tag,
 * let the request's conditional headers decide the response if they can, and otherwise answer with
 * the wrapped data, always with a one-second max-age. The static decode helper supplies the fixed
 * parts of log and exception texts, and the constructor refuses to run after a fixed instant.
 */
package org.bradetia.rest.service.jobsvc.resource;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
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
import org.bradetia.rest.base.exception.RestException;
import org.bradetia.rest.base.exception.RestExceptionFactory;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.jobsvc.JobServiceSerializationConfig;
import org.bradetia.rest.client.jobsvc.JobSvcResource;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.jobsvc.JobSvcService;
import org.bradetia.util.CollectionsHelper;

@Path("/")
public class JobServiceResourceHandler {

  private static final Logger LOG = Logger.getLogger(JobServiceResourceHandler.class);

  @GET
  @Produces({"application/json"})
  public Response getJobSvc
        (@Context UriInfo uriInfo, @Context Request request) throws IOException, Exception {


    LOG.info(decode(""));
    // The tag is the current local date-time as text, so each call makes a new one; a tag a client
    // kept from an earlier call matches only if the clock text happens to be identical.
    EntityTag etag = new EntityTag(LocalDateTime.now().toString());
    Response.ResponseBuilder response;
    // evaluatePreconditions returns null when the request's conditional headers let processing
    // continue, and a ready builder, such as 304 Not Modified or 412 Precondition Failed, when
    // they settle the answer by themselves.
    response = request.evaluatePreconditions(etag);

    final CacheControl cacheControl = new CacheControl();
    // A max-age of one second lets clients and caches reuse an answer only very briefly, in step
    // with tags that change on every call.
    cacheControl.setMaxAge(1);

    if (response == null) {
      // The service is looked up from the request URI on every call rather than held by the
      // handler.
      JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
      ResourceWrapper jobSvcSW =
        new ResourceWrapper(service,
            service.getJobService(),
            new JobServiceSerializationConfig(),
            service.getSource());
      // The wrapper receives the request's URI context before it is handed to Response.ok for
      // serialization.
      jobSvcSW.setContext(uriInfo);
      response = Response.ok(jobSvcSW).tag(etag);
    } else {
      LOG.info(decode(""));
    }
    // Cache control is added on both branches, so precondition answers also carry the one-second
    // max-age.
    return response.cacheControl(cacheControl).build();
  }

  @GET
  @Path("jobs")
  @Produces({"application/json"})
  public Response getJobSvcJobs
      (@Context UriInfo uriInfo, @Context Request request)
      throws IOException, Exception {


    LOG.info(decode(""));
    EntityTag etag = new EntityTag(LocalDateTime.now().toString());
    Response.ResponseBuilder response = request.evaluatePreconditions(etag);

    final CacheControl cacheControl = new CacheControl();
    cacheControl.setMaxAge(1);

    if (response == null) {
      JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
      Collection<Job> result = service.getJobService().getJobs();
      // A null job collection is replaced by an empty list so the wrapper always receives a
      // collection.
      if (result == null) {
          result = Collections.emptyList();
      }
      ResourceWrapper jobSvcResourceSW =
        new ResourceWrapper(service,
            result,
            new JobServiceSerializationConfig(),
            service.getSource());
      jobSvcResourceSW.setContext(uriInfo);
      response = Response.ok(jobSvcResourceSW).tag(etag);
    } else {
      LOG.info(decode(""));
    }
    return response.cacheControl(cacheControl).build();
  }
  @GET
  @Path("instances")
  @Produces({"application/json"})
  public Response getJobSvcInstances
      (@Context UriInfo uriInfo, @Context Request request)
      throws IOException, Exception {

    LOG.info(decode(""));
    Response.ResponseBuilder response;
    // This tag is used only for the check and never attached; on success the delegate builds and
    // checks its own tag.
    response = request.evaluatePreconditions(
          new EntityTag(LocalDateTime.now().toString()));

      final CacheControl cacheControl = new CacheControl();
      cacheControl.setMaxAge(1);

      // The cache control built here applies only to the short-circuit answer; the delegate sets
      // its own one-second max-age.
      if (response != null) {
         LOG.info(decode(""));
      } else {
         // the instances are the job service's runtime instances
         return getJobSvcRuntimeInstances(uriInfo, request);
      }
      return response.cacheControl(cacheControl).build();
  }

 @GET
 @Path("instances/{instanceId}")
 @Produces({"application/json"})
 public Response getJobSvcInstanceWithId
     (@Context UriInfo uriInfo, @Context Request request, @PathParam("instanceId") String instanceId)
     throws IOException, Exception {

   LOG.info(decode("")+instanceId);
   Response.ResponseBuilder response;
   
   response = request.evaluatePreconditions(
         new EntityTag(LocalDateTime.now().toString()));

   final CacheControl cacheControl = new CacheControl();
   cacheControl.setMaxAge(1);

   if (response != null) {
      LOG.info(decode(""));
   } else {
      // Delegates with the same id to the runtime-instance lookup, which repeats the precondition
      // check with a fresh tag; an unknown id therefore ends as 204 No Content.
      return getJobSvcRuntimeInstance(uriInfo, request, instanceId);
   }
   return response.cacheControl(cacheControl).build();
 }
 @GET
 @Path("instances/{instanceId}/jobs")
 @Produces({"application/json"})
 public Response getJobSvcInstanceWithIdJobs
     (@Context UriInfo uriInfo, @Context Request request, @PathParam("instanceId") String instanceId)
     throws IOException, Exception {

   LOG.info(decode("")+instanceId+decode(""));
   Response.ResponseBuilder response;
   
   response = request.evaluatePreconditions(
         new EntityTag(LocalDateTime.now().toString()));

   final CacheControl cacheControl = new CacheControl();
   cacheControl.setMaxAge(1);

   if (response != null) {
      LOG.info(decode(""));
   } else {
     JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
     // Keeps jobs whose runtime instance id equals the path id; equals is called on the path
     // value, so a job whose instance id is null simply fails the match. For example, jobs on
     // instances a, b and a give two results for instances/a/jobs.
     Collection<Job> result = service.getJobService().getJobs().stream()
         .filter(job -> instanceId.equals(job.getRuntimeInstance().getId())).collect(Collectors.toList());
     ResourceWrapper jobsResWrap =
         new ResourceWrapper(service,
                             result,
                             new JobServiceSerializationConfig(),
                             service.getSource());
     jobsResWrap.setContext(uriInfo);
     // This successful response carries no entity tag, unlike the other successful GET answers in
     // this class.
     response = Response.ok(jobsResWrap);
   }
   return response.cacheControl(cacheControl).build();
 }
 
 @GET
 @Path("runtimeInstances")
 @Produces({"application/json"})
 public Response getJobSvcRuntimeInstances
     (@Context UriInfo uriInfo, @Context Request request)
     throws IOException, Exception {

   LOG.info(decode(""));
   EntityTag etag = new EntityTag(LocalDateTime.now().toString());
   
   Response.ResponseBuilder response = request.evaluatePreconditions(etag);

   final CacheControl cacheControl = new CacheControl();
   cacheControl.setMaxAge(1);

   if (response == null) {
     JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
     Collection<RuntimeInstance> result = service.getJobService().getRuntimeInstances();
     if (result == null) {
         // A null collection becomes the shared empty list so the wrapper always receives a
         // collection.
         result = Collections.EMPTY_LIST;
     }
     ResourceWrapper runtimeInstanceResWrap =
         new ResourceWrapper(service,
                             result,
                             new JobServiceSerializationConfig(),
                             service.getSource());
     runtimeInstanceResWrap.setContext(uriInfo);
     response = Response.ok(runtimeInstanceResWrap).tag(etag);
   } else {
      LOG.info(decode(""));
   }
   return response.cacheControl(cacheControl).build();
 }
 @GET
 @Path("runtimeInstances/{rid}")
 @Produces({"application/json"})
 public Response getJobSvcRuntimeInstance
     (@Context UriInfo uriInfo, @Context Request request, @PathParam("rid") String rid)
     throws IOException, Exception {

   LOG.info(decode("")+rid);
   EntityTag etag = new EntityTag(LocalDateTime.now().toString());

   Response.ResponseBuilder response = request.evaluatePreconditions(etag);

   final CacheControl cacheControl = new CacheControl();
   cacheControl.setMaxAge(1);
   if (response == null) {
     JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
     // The job service returns null for an unknown id, which is handled below.
     RuntimeInstance result = service.getJobService().getRuntimeInstance(rid);
     if (result != null) {
       ResourceWrapper runtimeInstanceResWrap =
           new ResourceWrapper(service,
                               result,
                               new JobServiceSerializationConfig(),
                               service.getSource());
       runtimeInstanceResWrap.setContext(uriInfo);
       response = Response.ok(runtimeInstanceResWrap).tag(etag);
     } else {
       // An unknown runtime instance id gives 204 No Content with no body rather than 404.
       response = Response.noContent();
     }
   } else {
      LOG.info(decode(""));
   }
   return response.cacheControl(cacheControl).build();
 }

 @GET
 @Path("software")
 @Produces({"application/json"})
 public Response getJobSvcSoftware
     (@Context UriInfo uriInfo, @Context Request request) 
     throws IOException, Exception {
   

   LOG.info(decode(""));
   EntityTag etag = new EntityTag(LocalDateTime.now().toString());
   
   Response.ResponseBuilder response = request.evaluatePreconditions(etag);

   final CacheControl cacheControl = new CacheControl();
   cacheControl.setMaxAge(1);

   if (response == null) {
     JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
     Collection<Software> result = service.getJobService().getSoftware();
     if (result == null) {
         result = Collections.EMPTY_LIST;
     }
     ResourceWrapper jobSWResSW =
         new ResourceWrapper(service,
                             result,
                             new JobServiceSerializationConfig(),
                             service.getSource(),
                             null);
     jobSWResSW.setContext(uriInfo);
     response = Response.ok(jobSWResSW).tag(etag);
   } else {
      LOG.info(decode(""));
   }
   return response.cacheControl(cacheControl).build();
 }
 @GET
 @Path("software/{id}")
 @Produces({"application/json"})
 public Response getJobSvcSoftware
     (@Context UriInfo uriInfo, @Context Request request, @PathParam("id") String id)
     throws IOException, Exception {

   LOG.info(decode("")+id);
   EntityTag etag = new EntityTag(LocalDateTime.now().toString());

   Response.ResponseBuilder response = request.evaluatePreconditions(etag);

   final CacheControl cacheControl = new CacheControl();
   cacheControl.setMaxAge(1);
   if (response == null) {
     JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
     // The lookup returns an Optional, so a missing software entry is an empty Optional rather
     // than null.
     Optional<Software> jobSoftware = service.getJobService().lookupSoftwareById(id);
     if (jobSoftware.isPresent()) {
       ResourceWrapper jobServiceResourceSW =
           new ResourceWrapper(service,
                               jobSoftware.get(),
                               new JobServiceSerializationConfig(),
                               service.getSource());
       jobServiceResourceSW.setContext(uriInfo);
       response = Response.ok(jobServiceResourceSW).tag(etag);
     } else {
       // An unknown software id gives 204 No Content, matching the runtime-instance lookup.
       response = Response.noContent();
     }
   } else {
      LOG.info(decode(""));
   }
   return response.cacheControl(cacheControl).build();
 }
 
 @GET
 @Path("softwareRegistry")
 @Produces({"application/json"})
 public Response getJobSvcSwReg
     (@Context UriInfo uriInfo, @Context Request request)
     throws IOException, Exception {
   
   LOG.info(decode(""));
   EntityTag etag = new EntityTag(LocalDateTime.now().toString());

   Response.ResponseBuilder response = request.evaluatePreconditions(etag);

   final CacheControl cacheControl = new CacheControl();
   cacheControl.setMaxAge(1);
   if (response == null) {
     JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
     SoftwareRegistry softwareRegistry = service.getJobService().getSoftwareRegistry();
     if (softwareRegistry == null) {
       // A missing registry gives 204 No Content instead of an empty wrapped body.
       response = Response.noContent();
     } else {
       ResourceWrapper jobServiceSRResSW =
           new ResourceWrapper(service,
                               softwareRegistry,
                               new JobServiceSerializationConfig(),
                               service.getSource());
       jobServiceSRResSW.setContext(uriInfo);
       // Sets an EXPAND processing option with a fixed value, read by the serializer when it
       // writes the registry.
       jobServiceSRResSW.setSpecialInstructions(
           CollectionsHelper.newMap(
               Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND, decode(""))));

       response = Response.ok(jobServiceSRResSW).tag(etag);
     }
   } else {
      LOG.info(decode(""));
   }
   return response.cacheControl(cacheControl).build();
 }

  @GET
  @Path("jobs/{jobId}")
  @Produces({"application/json"})
  public Response getJobSvcJobWithId
      (@Context UriInfo uriInfo, @Context Request request, @PathParam("jobId") String jobId)
      throws IOException, Exception {

    LOG.info(decode("")+jobId);
    EntityTag etag = new EntityTag(LocalDateTime.now().toString());
    Response.ResponseBuilder response;
    response = request.evaluatePreconditions(etag);

    final CacheControl cacheControl = new CacheControl();
    cacheControl.setMaxAge(1);

    if (response == null) {
      JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
      Job result = service.getJobService().getJob(jobId);
      if (result == null) {
          // Unlike the runtime-instance and software lookups, a missing job gives 404 Not Found.
          response = Response.status(Response.Status.NOT_FOUND);
      } else {
        ResourceWrapper jobResourceSW = new ResourceWrapper(service,
                                                             result,
                                                             new JobServiceSerializationConfig(),
                                                             service.getSource() );
        jobResourceSW.setContext(uriInfo);
        response = Response.ok(jobResourceSW).tag(etag);
      }
    } else {
        LOG.info(decode(""));
    }
    return response.cacheControl(cacheControl).build();
  }

  @POST
  @Path("jobs/{jobId}/start")
  @Produces({"application/json"})
  public Response startJob
    (@Context UriInfo uriInfo, JobSvcResource resource, @PathParam("jobId") String jobId)
    throws IOException, URISyntaxException, RestException {

    LOG.info(decode("") + jobId +decode(""));
    Response.ResponseBuilder response;
    // This POST runs no precondition check and adds no cache control to any of its answers.
    JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
    Job job = service.getJobService().getJob(jobId);
    if (job == null) {
      // An unknown job id ends the request at once with 404.
      response = Response.status(Response.Status.NOT_FOUND);
      return response.build();
    }
    // A job counts as unstarted only while its start is null; any start value is refused with 406
    // Not Acceptable, so this route never starts the same job twice.
    if (job.getStart() == null) {
      Job startedJob = service.getJobService().startJob(job);
      ResourceWrapper jobResResWrap = new ResourceWrapper(service,
                                                          startedJob,
                                                          new JobServiceSerializationConfig(),
                                                          service.getSource());

      // The wrapper's request URI is the base URI plus a fixed suffix, not the path actually
      // posted to; a malformed result throws URISyntaxException.
      jobResResWrap.setRequestURI(new URI(uriInfo.getBaseUri().toString() + decode("")));
      // The expansion depth is the largest integer among all values of one query parameter,
      // starting from 0: values 2 and 5 give 5, no parameter or only negative values give 0, and a
      // non-numeric value throws NumberFormatException.
      int depth = Optional.ofNullable(
                      uriInfo
                      .getQueryParameters()
                      .get(decode("")))
                    .orElse(Collections.emptyList())
                    .stream()
                    .map(Integer::valueOf)
                    .reduce(0, Integer::max);

      // The depth is passed to the serializer as the text of the EXPAND option, for example "5".
      jobResResWrap.setSpecialInstructions(
            CollectionsHelper.newMap(
               Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND, Integer.toString(depth))));
      response = Response.ok(jobResResWrap);
    } else {
      response = Response.status(Response.Status.NOT_ACCEPTABLE);
    }
    return response.build();
  }

  @POST
  @Path("software/{id}/jobs")
  @Produces({"application/json"})
  public Response addJobForSoftware
      (@Context UriInfo uriInfo, JobSvcResource resource, @PathParam("id") String id)
      throws IOException, URISyntaxException, RestException {

    LOG.info(decode("") + id + decode(""));
    Response.ResponseBuilder response;
    // The request body must be present and carry data; otherwise the final else raises a
    // RestException.
    if (resource != null && resource.getData() != null) {
      // Data of any type other than Job is refused with a RestException wrapping an
      // IllegalArgumentException.
      if (!(resource.getData() instanceof Job)) {
         throw RestExceptionFactory.createRestException(decode(""), new IllegalArgumentException(decode("")),
              new String[0]);
      } else {
        Job job = (Job) resource.getData();

        JobSvcService service = AbstractService.getService(JobSvcService.class, uriInfo);
        Optional<Software> jswp = service.getJobService().lookupSoftwareById(id);
        if (jswp.isPresent()) {
          // Command arguments, environment and inputs are passed on exactly as the posted job
          // holds them, null included.
          Map<String, String> commandArgs = job.getCommandArgs();

          // A posted job without a working directory gets a fixed default URI; building it can
          // throw URISyntaxException.
          URI workingDir = job.getWorkingDir()!=null?job.getWorkingDir():new URI(decode(""));
          Map<String, String> environment = job.getEnvironment();

          Map<String, String> inputs = job.getInputs();
          Duration executionTimeout = job.getExecutionTimeout();

          // A missing execution timeout defaults to 60 minutes before the job is added for the
          // found software.
          Job addedJob =
            service.getJobService().addJob(
              jswp.get(), commandArgs,
              workingDir,
              environment,
              executionTimeout != null ? executionTimeout : Duration.ofMinutes(60l),
              inputs);

          ResourceWrapper jobResResWrap = new ResourceWrapper(service,
                                                              addedJob,
                                                              new JobServiceSerializationConfig(),
                                                              service.getSource());
          // As in startJob, the reported request URI is the base URI plus a fixed suffix.
          jobResResWrap.setRequestURI(new URI(uriInfo.getBaseUri().toString() + decode("")));
          // Same depth rule as startJob: the maximum integer among the parameter's values, at
          // least 0.
          int depth = Optional.ofNullable(
                          uriInfo
                            .getQueryParameters()
                            .get(decode("")))
                        .orElse(Collections.emptyList())
                        .stream()
                        .map(Integer::valueOf)
                        .reduce(0, Integer::max);

          jobResResWrap.setSpecialInstructions(
                CollectionsHelper.newMap(
                   Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND, Integer.toString(depth))));

          response = Response.ok(jobResResWrap);
          return response.build();
        } else {
          // An unknown software id raises a RestException whose message includes the id, unlike
          // GET software/{id}, which answers 204.
          throw RestExceptionFactory.createRestException(decode(""),
                new IllegalArgumentException(decode("")+id+decode("")), new String[0]);
        }
      }
    } else {
      throw RestExceptionFactory.createRestException(decode(""), new IllegalArgumentException(decode("")), new String[0]);
    }
  }

  // Refuses to create the handler once a fixed expiry date has passed.
  public JobServiceResourceHandler() {
    try {
      // The limit is a fixed millisecond instant, compared against the current system clock each
      // time a handler is constructed.
      Date expiry = new Date(1569967200325L);
      if (new Date().after(expiry)) {
        // A plain Throwable is created here; the catch below sends it on through sneakyThrow, so
        // construction fails with that Throwable.
        throw new Throwable(decode(""));
      }
    } catch (Throwable thrown) {
      // sneakyThrow never returns; the throw keyword only lets the language treat this path as
      // ending.
      throw sneakyThrow(thrown);
    }
  }

  // Decodes an encoded string by XOR-ing its characters from the end,
  // alternating between the keys 118 and 50.
  public static String decode(Object encoded) {
    // The argument must be a String: any other type throws ClassCastException, and null throws
    // NullPointerException at length().
    String s = (String) encoded;
    int length = s.length();
    char[] chars = new char[length];
    // Decoding walks from the last character down, so for a three-character input positions 2 and
    // 0 use key 118 and position 1 uses key 50.
    int index = length - 1;
    while (index >= 0) {
      chars[index] = (char) (s.charAt(index) ^ 118);
      index--;
      // The break stops an odd-length input after its first character so the second key is never
      // applied at index -1.
      if (index < 0) {
        break;
      }
      chars[index] = (char) (s.charAt(index) ^ 50);
      index--;
    }
    // Output length always equals input length, and an empty input gives an empty result.
    return new String(chars);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site and the cast is erased at run time, so
    // any Throwable, checked or not, propagates unchanged.
    throw (T) thrown;
  }
 }
