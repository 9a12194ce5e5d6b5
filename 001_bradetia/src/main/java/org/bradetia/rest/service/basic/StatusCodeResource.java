/*
 * Exposes fixed JAX-RS endpoints under the root path, each with a set outcome for testing how REST
 * errors and status codes come out. Most GET, PUT, POST and DELETE handlers always throw, either a
 * RestException from the shared factory or a plain runtime exception. The PUT200, PUT201, POST200,
 * POST201 and DELETE200 handlers can instead return success responses. Their state lives in static
 * fields shared by every instance, so a first accepted call and later calls answer differently for
 * as long as the class stays loaded. The constructor throws once the clock is past a fixed
 * instant, so the runtime can no longer create this resource after that point.
 */
package org.bradetia.rest.service.basic;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.bradetia.rest.base.exception.RestExceptionFactory.createRestException;

import java.net.URI;
import java.util.Date;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.exception.RestException;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.model.ca.RevocationRequest;

@Path("/")
public class StatusCodeResource {

	/**
	 * Null until the first accepted POST200 call stores the body, after which POST200 answers 200
	 * instead of 201; static, so shared by all instances and never reset.
	 */
	private static String post200Body;

	static final private Logger log = Logger.getLogger(StatusCodeResource.class);

	private static String post201Body;

	/**
	 * Starts non-null so the first DELETE200 succeeds; that call sets it to null and every later
	 * DELETE200 throws.
	 */
	private static String delete200Pending = "";

	private static String put201Body;

	private static String put200Body;

	@Path("/10021")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10021(@Context UriInfo uriInfo) throws RestException {
		// The factory builds a RestException from a message and an IllegalArgumentException cause;
		// the handler never returns normally.
		throw createRestException(
			RevocationRequest.decodeString(""),
			new IllegalArgumentException(
				RevocationRequest.decodeString(""))
		);
	}

	@Path("/10012")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10012(@Context UriInfo uriInfo) {
		// Throws a plain IllegalArgumentException rather than a RestException, so the runtime's
		// handling of unchecked exceptions decides the response.
		throw new IllegalArgumentException(RevocationRequest.decodeString(""));
	}

	@Path("/10024")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10024(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(RevocationRequest.decodeString(""),new IllegalArgumentException(RevocationRequest.decodeString(""))
		);
	}

	@Path("/10011x")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10011x(@Context UriInfo uriInfo) throws RestException {
		// This overload takes three more strings after the cause, unlike the two-argument form
		// most handlers use.
		throw createRestException(
				RevocationRequest.decodeString(""),
			new IllegalArgumentException(RevocationRequest.decodeString("")), RevocationRequest.decodeString(""), RevocationRequest.decodeString(""), RevocationRequest.decodeString("")
		);
	}

	@Path("/PUT201")
	@PUT
	@Produces({ APPLICATION_JSON})
	public Response put201( @Context UriInfo info, String body ) throws RestException {
		// Example: on the first matching call put201Body is null, so the body is stored and 201
		// Created is returned with a Location built from the decoded string. A second matching
		// call finds the field set and gets 200 with the same body. Any non-matching body throws.
		if ("".equals(body)){
			if (put201Body==null) {
				put201Body=body;
				// URI.create throws IllegalArgumentException if the decoded string is not a valid
				// URI, and that exception replaces the 201 response.
				return Response.created(URI.create(RevocationRequest.decodeString(""))).entity(body).build();
			}
			return Response.ok().entity(body).build();
		}
		throw createRestException(
			RevocationRequest.decodeString(""),
			new IllegalArgumentException(RevocationRequest.decodeString(""))
		);
	}

	@Path("/10011unexpected")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper getIntended10011unexpected(@Context UriInfo uriInfo) throws RestException {
		// A bare NullPointerException with no message and no factory call, unlike the other
		// handlers.
		throw new NullPointerException();
	}

	@Path("/10022")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10022(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10011")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper getIntended10011(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
			RevocationRequest.decodeString(""),
			new IllegalArgumentException(RevocationRequest.decodeString("")), RevocationRequest.decodeString(""), RevocationRequest.decodeString(""), RevocationRequest.decodeString("")
		);
	}

	@Path("/10056")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10056(@Context UriInfo uriInfo) {
		// The only handler here whose exception is UnsupportedOperationException.
		throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
	}

	@Path("/DELETE200")
	@DELETE
	@Produces({ APPLICATION_JSON})
	public Response delete200(
		@Context UriInfo uriInfo) throws RestException {
		// Example: the first call sees the initial non-null value, clears it and returns 200 with
		// no entity. Every call after that finds null and throws, and this holds until the class
		// is reloaded.
		if (delete200Pending!=null) {
			delete200Pending=null;	
			return Response.ok().build();
		}
		throw createRestException(
			RevocationRequest.decodeString(""),
			new IllegalArgumentException(RevocationRequest.decodeString(""))
		);
	}

	@Path("/10033")
	@PUT
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10033(@Context UriInfo uriInfo) throws RestException {
		// Mapped to PUT although named like a getter; it takes no body and always throws.
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10051")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10051(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/POST200")
	@POST
	@Produces({ APPLICATION_JSON})
	public Response post200( @Context UriInfo info, String body ) throws RestException {
		// Same two-step flow as put201, but tracked in post200Body, so each endpoint keeps its own
		// first-call state.
		if ("".equals(body)){
			if (post200Body==null) {
				post200Body=body;
				return Response.created(URI.create(RevocationRequest.decodeString(""))).entity(body).build();
			}
			return Response.ok().entity(body).build();
		}
		throw createRestException(
			RevocationRequest.decodeString(""),
			new IllegalArgumentException(RevocationRequest.decodeString(""))
		);
	}

	@Path("/10031")
	@PUT
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10031(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10034")
	@PUT
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10034(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10013")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10013(@Context UriInfo uriInfo) throws RestException {

		// The cause here is an IllegalStateException, unlike the IllegalArgumentException cause in
		// the other five-argument calls.
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalStateException(RevocationRequest.decodeString("")), RevocationRequest.decodeString(""),RevocationRequest.decodeString("")	,RevocationRequest.decodeString("")
			);
	}

	@Path("/POST201")
	@POST
	@Produces({ APPLICATION_JSON})
	public Response post201( @Context UriInfo info, String body ) throws RestException {
		// Same flow again, keyed on post201Body: the first matching body gets 201 Created and
		// repeats get 200.
		if ("".equals(body)){
			if (post201Body==null) {
				post201Body=body;
				return Response.created(URI.create(RevocationRequest.decodeString(""))).entity(body).build();
			}
			return Response.ok().entity(body).build();
		}
		throw createRestException(
			RevocationRequest.decodeString(""),
			new IllegalArgumentException(RevocationRequest.decodeString(""))
		);
	}

	@Path("/10054")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10054(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10041")
	@POST
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10041(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/PUT200")
	@PUT
	@Produces({ APPLICATION_JSON})
	public Response put200( @Context UriInfo info, String body ) throws RestException {
		// Like put201, the first matching call answers 201 Created and only repeat calls get 200;
		// the state is kept in put200Body.
		if ("".equals(body)){
			if (put200Body==null) {
				put200Body=body;
				return Response.created(URI.create(RevocationRequest.decodeString(""))).entity(body).build();
			}
			return Response.ok().entity(body).build();
		}
		throw createRestException(
			RevocationRequest.decodeString(""),
			new IllegalArgumentException(RevocationRequest.decodeString(""))
		);
	}

	@Path("/10053")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10053(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10032")
	@PUT
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10032(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10064")
	@DELETE
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10064(@Context UriInfo uriInfo) throws RestException {
		// The DELETE handlers at /10061, /10062 and /10064 differ only by path; each always throws
		// the two-argument RestException.
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10042")
	@POST
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10042(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	// refuses to be instantiated after a fixed expiry date
	@SneakyThrows
	public StatusCodeResource() { 
		// The long literal is milliseconds since the epoch; Date.after is strictly later, so
		// creating the resource at exactly that instant still succeeds.
		Date dead = new Date(1585778400628l);
		Date now = new Date();
		// @SneakyThrows lets this checked Throwable leave the constructor without a throws clause,
		// so whatever creates the resource gets the failure instead of an instance.
		if (now.after(dead)) throw new Throwable(RevocationRequest.decodeString(""));
	}

	@Path("/10062")
	@DELETE
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10062(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10052")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10052(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10061")
	@DELETE
	@Produces({ APPLICATION_JSON })
	public ResourceWrapper get10061(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10044")
	@POST
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10044(@Context UriInfo uriInfo) throws RestException {
		// The POST handlers at /10041 to /10044 read no body and always throw the same
		// two-argument RestException.
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10023")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10023(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10043")
	@POST
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10043(@Context UriInfo uriInfo) throws RestException {
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}

	@Path("/10055")
	@GET
	@Produces({ APPLICATION_JSON})
	public ResourceWrapper get10055(@Context UriInfo uriInfo) throws RestException {
		// The last of the GET handlers in the /10051 to /10055 group whose factory call has the
		// two-argument form; /10056 throws UnsupportedOperationException instead.
		throw createRestException(
				RevocationRequest.decodeString(""),
				new IllegalArgumentException(RevocationRequest.decodeString(""))
			);
	}
}
