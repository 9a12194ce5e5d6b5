/*
 * Turns any Throwable that escapes a JAX-RS resource into a JSON StatusReport response. It chooses
 * fields and status by exception type: RestException, AuthorizationRequestFilterException,
 * WebApplicationException, or anything else as the predefined code "10011". Before the type
 * branches, it lazily copies the request-URI and request-method placeholder strings from
 * RestExceptionFactory. For the first two types and the fallback, it substitutes those
 * placeholders in the messages and doc with the current request's absolute URI and HTTP method.
 * Outside production mode the caller can also ask for a stack trace.
 */
package org.bradetia.rest.base.exception;

import java.util.Arrays;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.glassfish.jersey.server.ContainerRequest;

@Provider
public class GeneralExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger log = Logger.getLogger(GeneralExceptionMapper.class);

    /**
     * Supplies the ContainerRequest being processed when toResponse runs, not the one from when
     * the mapper was created.
     */
    @Inject
    private javax.inject.Provider<ContainerRequest> containerRequestProvider;

    // register for requesturi string to replace in real, actual request uri
    private static String requestUriIdentifier;
    // register for request method string to replace in real, actual request method (GET/PUT/POST/ ..
    private static String requestMethodIdentifier;

    /**
     * Copies the placeholders once, because RestExceptionFactory fixes them in its static
     * initializer and they never change afterwards.
     */
    private static void initIdentifiers() {
        if (requestMethodIdentifier == null) {
            requestMethodIdentifier = RestExceptionFactory.getIdentifierRequestMethod();
        }
        if (requestUriIdentifier == null) {
            requestUriIdentifier = RestExceptionFactory.getIdentifierRequestUri();
        }
    }

    @Override
    public Response toResponse(Throwable e) {

        // NotFoundException is only logged as a warning, but it is still mapped below through the
        // WebApplicationException branch.
        if (e instanceof NotFoundException) {
            log.warn("request URI not found", e);
        } else {
            log.error("processing error", e);
        }

        StatusReport report = new StatusReport();

        initIdentifiers();

        String method = (containerRequestProvider.get()).getMethod();
        String uri = (containerRequestProvider.get()).getAbsolutePath().toASCIIString();
        // The controller is chosen by the request's base URI, and its mode decides whether stack
        // traces may be returned.
        RestServiceController rsc = RestServiceController.lookupController(containerRequestProvider.get().getBaseUri());

        // Stays the status if the matched exception's HTTP code text cannot be parsed as a number.
        int status = 500;
        // Only the first value of the getStackTrace query parameter counts, and it must be exactly
        // "true"; for example, getStackTrace=TRUE yields false.
        if (rsc.getMode() != RestServiceController.MODE.PRODUCTION) {
            // outside production, attach the stack trace if requested
            // check for GET(stackTrace) parameter
            boolean stacktrace = Optional.ofNullable(
                    containerRequestProvider.get().getUriInfo().getQueryParameters())
                    .map((qps) -> qps.get("getStackTrace"))
                    .filter(CollectionsHelper::isNotEmpty)
                    .map((l) -> Boolean.valueOf("true".equals(l.get(0))))
                    .orElse(false);
            if (stacktrace) {
                Throwable ex = e;
                // The trace reported for a RestException is that of the Throwable it wraps, not
                // the RestException's own trace.
                if (e instanceof RestException) {
                    // if an internalstatuscode is defined, there will be a corresponsding exception, we are interested in the original exception
                    ex = ((RestException) e).getException();
                }
                // Arrays.toString gives "[frame1, frame2]", and a linefeed is added after each
                // comma so that every frame starts a new line.
                report.setStackTrace(ex.getClass().getSimpleName() + ": " + ex.getMessage() + ", caused by:" + StringHelper.LINEFEED
                        + Arrays.toString(ex.getStackTrace()).replace(",", "," + StringHelper.LINEFEED));
            }
        }

        if (e instanceof RestException) {

            RestException restEx = (RestException) e;

            report.setCode(restEx.getCode());
            // Placeholders are filled in the order URI first, then method, with the values read
            // from the current request.
            report.setDevelopersMessage(restEx.getDevelopersMessage().replace(requestUriIdentifier, uri).replace(requestMethodIdentifier, method));
            report.setDoc(restEx.getDoc().replace(requestUriIdentifier, uri).replace(requestMethodIdentifier, method));
            report.setUserMessage(restEx.getUserMessage().replace(requestUriIdentifier, uri).replace(requestMethodIdentifier, method));
            report.setProperty(restEx.getProperty());

            try {
                // The factory turns an unknown internal code into the text "null", so
                // Integer.valueOf throws and the status stays 500.
                status = Integer.valueOf(restEx.getHttpCode());
            } catch (NumberFormatException ex) {
            }

        } else if (e instanceof AuthorizationRequestFilterException) {

            // Handled like a RestException, reading the same fields through the wrapper's
            // delegating getters.
            AuthorizationRequestFilterException authReqFilterEx = (AuthorizationRequestFilterException) e;

            report.setCode(authReqFilterEx.getCode());
            report.setDevelopersMessage(authReqFilterEx.getDevelopersMessage().replace(requestUriIdentifier, uri).replace(requestMethodIdentifier, method));
            report.setDoc(authReqFilterEx.getDoc().replace(requestUriIdentifier, uri).replace(requestMethodIdentifier, method));
            report.setUserMessage(authReqFilterEx.getUserMessage().replace(requestUriIdentifier, uri).replace(requestMethodIdentifier, method));
            report.setProperty(authReqFilterEx.getProperty());

            try {
                status = Integer.valueOf(authReqFilterEx.getHttpCode());
            } catch (NumberFormatException ex) {
            }

        } else if (e instanceof WebApplicationException) {

            // NotFoundException and other JAX-RS exceptions land here, and the report code is
            // simply the HTTP status, for example "404" for an unknown path.
            WebApplicationException webApplEx = (WebApplicationException) e;

            report.setCode(String.valueOf(webApplEx.getResponse().getStatus()));
            // The developers message tells the caller about the getStackTrace=true parameter,
            // which only has an effect outside production mode.
            report.setDevelopersMessage(webApplEx.getLocalizedMessage() + ". For more information, add query param. 'getStackTrace=true' or see manual.");
            report.setUserMessage(webApplEx.getMessage());
            status = webApplEx.getResponse().getStatus();

        } else {

            // create the default '10011' exception with the actual exception as cause
            RestException ex = RestExceptionFactory.createRestException("10011", e);

            // Any other Throwable is reported with the messages and doc defined for "10011" and
            // always gets status 500, ignoring the HTTP code defined for that entry.
            report.setCode("10011");
            report.setDevelopersMessage(ex.getDevelopersMessage().replace(requestUriIdentifier, uri).replace(requestMethodIdentifier, method));
            report.setUserMessage(ex.getUserMessage().replace(requestUriIdentifier, uri).replace(requestMethodIdentifier, method));
            report.setDoc(ex.getDoc().replace(requestUriIdentifier, uri).replace(requestMethodIdentifier, method));

            status = 500;
        }

        // The body is the StatusReport, which the JSON provider serialises under content type
        // application/json.
        return Response.status(status).entity(report).type("application/json").build();
    }

    // status object serialised as the JSON response body
    public class StatusReport {

        /**
         * The fields are public and also have getters, so the serialiser can see them either way,
         * and the setters are the only writes made by the mapper.
         */
        public String code;
        public String developersMessage;
        public String userMessage;
        public String doc;
        public String property; // indicated which property caused the error
        public String stackTrace;

        public String getCode() {
            return code;
        }

        public String getDevelopersMessage() {
            return developersMessage;
        }

        public String getUserMessage() {
            return userMessage;
        }

        public String getDoc() {
            return doc;
        }

        public String getProperty() {
            return property;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setDevelopersMessage(String developersMessage) {
            this.developersMessage = developersMessage;
        }

        public void setUserMessage(String userMessage) {
            this.userMessage = userMessage;
        }

        public void setDoc(String doc) {
            this.doc = doc;
        }

        public void setProperty(String property) {
            this.property = property;
        }

       public void setStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
       }
    }
}
