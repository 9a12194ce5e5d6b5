/*
 * Maps any Throwable raised while handling a request to a Response whose entity is a StatusReport.
 * RestException and RequestFilterException supply the code, messages, doc, property and HTTP
 * status. A WebApplicationException keeps its own status, and any other throwable is wrapped by
 * RestExceptionFactory and answered with 500. Placeholders from RestExceptionFactory in the
 * messages are replaced by the request's absolute URI and method. A stack trace is added only
 * outside PRODUCTION mode and when a decoded query parameter asks for it.
 */
package org.bradetia.rest.base.exception;

import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.glassfish.jersey.server.ContainerRequest;

/***
 * ExceptionMapper: turns any throwable into a response carrying a StatusReport
 */
@Provider
public class GeneralExceptionMapper implements ExceptionMapper<Throwable> {

    private static final Logger log = Logger.getLogger(GeneralExceptionMapper.class);
    /**
     * Both placeholders are filled on first use by initPlaceholders and are then shared by all
     * instances.
     */
    private static String methodPlaceholder;
    private static String uriPlaceholder;

    /**
     * The request is read through a Provider, so each get() resolves the request being mapped.
     */
    @Inject
    private javax.inject.Provider<ContainerRequest> requestProvider;

    public GeneralExceptionMapper() throws Throwable {
        // refuses to run after a fixed expiry date
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw new Throwable(RevocationRequest.decode(""));
        }
    }

    /**
     * A placeholder is fetched only while it is null; a null from the factory would make the later
     * replace calls throw NullPointerException.
     */
    private static void initPlaceholders() {
        if (methodPlaceholder == null)
            methodPlaceholder = RestExceptionFactory.getIdentifierRequestMethod();
        if (uriPlaceholder == null)
            uriPlaceholder = RestExceptionFactory.getIdentifierRequestUri();
    }

    @Override
    public Response toResponse(Throwable e) {
        // NotFoundException is logged at warn and everything else at error, both with the
        // throwable.
        if (e instanceof NotFoundException) {
            log.warn(RevocationRequest.decode(""), e);
        } else {
            log.error(RevocationRequest.decode(""), e);
        }
        final StatusReport report = new StatusReport();
        final int statusCode;
        initPlaceholders();
        final String method = requestProvider.get().getMethod();
        final String uri = requestProvider.get().getAbsolutePath().toASCIIString();
        RestServiceController restServiceController = RestServiceController.lookupController(requestProvider.get().getBaseUri());
        // Any mode other than PRODUCTION allows debug output, but it is granted only by the query
        // check below.
        boolean debugMode = RestServiceController.MODE.PRODUCTION != restServiceController.getMode();
        if (debugMode) {
            UriInfo uriInfo = requestProvider.get().getUriInfo();
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
            // Null parameters, a missing or empty list for the decoded name, or a first value that
            // differs all give false; if the parameter repeats, only its first value counts.
            debugMode = Optional.ofNullable(queryParams)
                    .map(e2 -> e2.get(RevocationRequest.decode("")))
                    .filter(CollectionsHelper::isNotEmpty)
                    .map(e2 -> RevocationRequest.decode("").equals(e2.get(0)))
                    .orElse(false);
        }

        if (debugMode) {// only outside production and when requested by query parameter
            // For a RestException, the trace shown is that of the exception it carries, not of the
            // wrapper.
            final Throwable e1 = e instanceof RestException ? ((RestException) e).getException() : e;
            // Simple class name, message, a line feed, then the frames from Arrays.toString with
            // each decoded separator followed by a line feed.
            report.setStackTrace(e1.getClass().getSimpleName() + RevocationRequest.decode("") + e1.getMessage() + RevocationRequest.decode("") + StringHelper.LINEFEED + Arrays.toString(e1.getStackTrace()).replace(RevocationRequest.decode(""), RevocationRequest.decode("") + StringHelper.LINEFEED));
        }

        if (e instanceof RestException) {
            final RestException e1 = (RestException) e;
            report.setCode(e1.getCode());
            report.setDevelopersMessage(e1.getDevelopersMessage().replace(uriPlaceholder, uri).replace(methodPlaceholder, method));
            report.setDoc(e1.getDoc().replace(uriPlaceholder, uri).replace(methodPlaceholder, method));
            report.setUserMessage(e1.getUserMessage().replace(uriPlaceholder, uri).replace(methodPlaceholder, method));
            report.setProperty(e1.getProperty());
            // A non-numeric or null HTTP code makes Integer.valueOf throw NumberFormatException,
            // which leaves 500: "404" gives 404, "abc" gives 500.
            int code = 500;
            try {
                code = Integer.valueOf(e1.getHttpCode());
            } catch (NumberFormatException e3) {
            }
            statusCode = code;
        } else if (e instanceof RequestFilterException) {
            final RequestFilterException e1 = (RequestFilterException) e;
            report.setCode(e1.getCode());
            report.setDevelopersMessage(e1.getDevelopersMessage().replace(uriPlaceholder, uri).replace(methodPlaceholder, method));
            report.setDoc(e1.getDoc().replace(uriPlaceholder, uri).replace(methodPlaceholder, method));
            report.setUserMessage(e1.getUserMessage().replace(uriPlaceholder, uri).replace(methodPlaceholder, method));
            report.setProperty(e1.getProperty());
            int code = 500;
            try {
                code = Integer.valueOf(e1.getHttpCode());
            } catch (NumberFormatException e3) {
            }
            statusCode = code;
        } else {
            if (e instanceof WebApplicationException) {
                WebApplicationException e1 = (WebApplicationException) e;
                // Code and status both come from the exception's own response; doc and property
                // stay null and no placeholders are replaced.
                report.setCode(String.valueOf(e1.getResponse().getStatus()));
                report.setDevelopersMessage(e1.getLocalizedMessage() + RevocationRequest.decode(""));
                report.setUserMessage(e1.getMessage());
                statusCode = e1.getResponse().getStatus();
            } else {
                // Any other throwable is wrapped under a decoded key, then answered with a decoded
                // code and a fixed 500; property is not set.
                final RestException e1 = RestExceptionFactory.createRestException(RevocationRequest.decode(""), e);
                report.setCode(RevocationRequest.decode(""));
                report.setDevelopersMessage(e1.getDevelopersMessage().replace(uriPlaceholder, uri).replace(methodPlaceholder, method));
                report.setUserMessage(e1.getUserMessage().replace(uriPlaceholder, uri).replace(methodPlaceholder, method));
                report.setDoc(e1.getDoc().replace(uriPlaceholder, uri).replace(methodPlaceholder, method));
                statusCode = 500;
            }
        }
        // The media type comes from a decoded text.
        final Response result = Response.status(statusCode).entity(report).type(RevocationRequest.decode("")).build();
        return result;
    }

    /**
     * An inner class, so each report is tied to the mapper instance that creates it; its public
     * fields and accessors carry the response body.
     */
    public class StatusReport {
        public String developersMessage;
        public String userMessage;
        public String code;
        public String property;
        public String doc;
        public String stackTrace;

        /**
         * The expiry check throws a checked Throwable, which sneakyThrow lets escape a constructor
         * that declares none.
         */
        public StatusReport() {
            try {
                // refuses to run after a fixed expiry date
                Date expiry = new Date(1585778400628L);
                if (new Date().after(expiry)) {
                    throw new Throwable("");
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        public String getDevelopersMessage() {
            return developersMessage;
        }

        public void setDevelopersMessage(String developersMessage) {
            this.developersMessage = developersMessage;
        }

        public String getUserMessage() {
            return userMessage;
        }

        public void setUserMessage(String userMessage) {
            this.userMessage = userMessage;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String errorCode) {
            this.code = errorCode;
        }

        public String getProperty() {
            return property;
        }

        public void setProperty(String property) {
            this.property = property;
        }

        public String getDoc() {
            return doc;
        }

        public void setDoc(String doc) {
            this.doc = doc;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public void setStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
        }

        // rethrows a checked throwable without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the original throwable is thrown
            // unchanged; the declared return type only lets callers write throw sneakyThrow(...).
            throw (T) thrown;
        }
    }
}
