/*
 * Rejects JAX-RS requests that lack a valid signed bearer token carrying the right role, for every
 * path except those ending in a few fixed suffixes. filter chooses whether a request is checked at
 * all. It then calls checkAuthHeader, which only tests the shape of the Authorization-style
 * header, and then authorize, which verifies the token. authorize checks the token's RSA signature
 * against the owning service's auth public key, then its expiry claim, then its roles against the
 * service's rights map for the method and path template. The constructor stops the filter from
 * being built after a fixed instant.
 */
package org.bradetia.rest.service;

import java.io.IOException;
import java.security.KeyStoreException;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.oltu.jose.jws.JWS;
import org.apache.oltu.jose.jws.io.JWSReader;
import org.apache.oltu.jose.jws.signature.impl.PublicKey;
import org.apache.oltu.jose.jws.signature.impl.SignatureMethodRSAImpl;
import org.apache.oltu.oauth2.common.utils.JSONUtils;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.exception.RestExceptionFactory;
import org.bradetia.rest.model.ca.RevocationRequest;

public class AuthorizationFilter implements ContainerRequestFilter {
    private static final Logger logger = Logger.getLogger(AuthorizationFilter.class);

    /**
     * Each failure ends in a request-filter exception built by RestExceptionFactory, and a normal
     * return lets the request through. The service is looked up by base URI and supplies both the
     * verification key and the rights map.
     */
    private void authorize(ContainerRequestContext requestContext) throws IOException {
        // ToDo: check, if this work for dynamically created URIs
        AbstractService service = RestServiceController.findService(requestContext.getUriInfo().getBaseUri());
        PublicKey publicKey;
        try {
            // The NullPointerException branch covers a lookup that found no service as well as a
            // missing key, so both give the same filter error.
            publicKey = new PublicKey(service.getAuthPublicKey());
        } catch(KeyStoreException|NullPointerException e) {
            throw RestExceptionFactory.createRequestFilterException(RevocationRequest.decodeString(""),
                    new IllegalArgumentException(RevocationRequest.decodeString("")),
                    RevocationRequest.decodeString(""));
        }

        String authorizationHeader = requestContext.getHeaderString(RevocationRequest.decodeString(""));
        // some checks should be already done and thus should not fail here
        String jwsToken = OAuthUtils.getAuthHeaderField(authorizationHeader);
        JWS jws;
        try {
            jws = (JWS) new JWSReader().read(jwsToken);
        } catch (Exception e) {
            throw RestExceptionFactory.createRequestFilterException(RevocationRequest.decodeString(""), e, RevocationRequest.decodeString(""));
        }

        boolean valid;

        // ToDo: think about persisting a singleton of type SignatureMethodRSAImpl()
        valid = jws.validate(new SignatureMethodRSAImpl(jws.getHeader().getAlgorithm()), publicKey);

        if (!valid) {
            throw RestExceptionFactory.createRequestFilterException(RevocationRequest.decodeString(""),
                    new IllegalArgumentException(RevocationRequest.decodeString("")),
                    RevocationRequest.decodeString(""));
        }
        Map<String, Object> map = JSONUtils.parseJSON(jws.getPayload());

        // reject tokens whose time stamp (in seconds) lies in the past
        if (Instant.now().toEpochMilli() / 1000 > (Integer) map.get(RevocationRequest.decodeString(""))) {
            // This is reached when the current epoch seconds are greater than the expiry claim.
            // For example, a claim of 1700 with a current time of 1701 is rejected, while equal
            // values pass. The claim must be present and parsed as an Integer for the comparison
            // to run.
            throw RestExceptionFactory.createRequestFilterException(RevocationRequest.decodeString(""),
                    new IllegalArgumentException(RevocationRequest.decodeString("")),
                    RevocationRequest.decodeString(""));
        }

        // The roles claim is read as a single string. Role matching further down is a substring
        // test on it.
        String roles = (String) map.get(RevocationRequest.decodeString(""));
        // now we have the parsed JSON Token, now check the roles
        Map<Pair<String, String>, String> map_Rights = service.getRequestRightsMap();
        String methodName = requestContext.getMethod();
        // This is the full request path, so the keys in the rights map must be written against the
        // same full form.
        String path = requestContext.getUriInfo().getRequestUri().getPath();
        for (Map.Entry<String, List<String>> pathParams : requestContext.getUriInfo().getPathParameters().entrySet()) {
            // Each concrete path-parameter value is turned back into its template placeholder so
            // the path matches a rights-map key. For example, with id=42, /x/42/y becomes
            // /x/<delimited id>/y. The lookarounds only replace whole segments, so 420 is left
            // alone. Pattern.quote and quoteReplacement keep regex characters in the value or key
            // literal.
            path = path.replaceAll("(?<=/)" + Pattern.quote(pathParams.getValue().get(0)) + "(?=/|$)", Matcher.quoteReplacement(RevocationRequest.decodeString("") + pathParams.getKey() + RevocationRequest.decodeString("")));
        }
        String requiredRight = map_Rights.get(Pair.of(methodName, path));
        // If no right is configured for the method and path, the request is refused, not allowed.
        if (requiredRight != null && roles.contains(requiredRight)) {
            return;
        } else {
            throw RestExceptionFactory.createRequestFilterException(RevocationRequest.decodeString(""),
                    new IllegalArgumentException(RevocationRequest.decodeString("")),
                    RevocationRequest.decodeString(""));
        }
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {

        // A path ending in any of these four suffixes skips authorization completely.
        if (!requestContext.getUriInfo().getPath().endsWith(RevocationRequest.decodeString(""))
                && !requestContext.getUriInfo().getPath().endsWith(RevocationRequest.decodeString(""))
                && !requestContext.getUriInfo().getPath().endsWith(RevocationRequest.decodeString(""))
                && !requestContext.getUriInfo().getPath().endsWith(RevocationRequest.decodeString(""))

        ) {
            // This fifth suffix also passes without checks. It is tested only inside the outer
            // condition.
            if (requestContext.getUriInfo().getPath().endsWith(RevocationRequest.decodeString(""))) {
                return;
            } else if (checkAuthHeader(requestContext)) {
                authorize(requestContext);
            }
        }
    }

    /**
     * This never returns false: it either returns true or throws. The boolean test in filter
     * therefore always leads on to authorize.
     */
    private boolean checkAuthHeader(ContainerRequestContext requestContext) throws IOException {
        String authorizationHeader = requestContext.getHeaderString(RevocationRequest.decodeString(""));

        if (OAuthUtils.isEmpty(authorizationHeader)) {
            throw RestExceptionFactory.createRequestFilterException(RevocationRequest.decodeString(""),
                    new IllegalArgumentException(RevocationRequest.decodeString("")),
                    RevocationRequest.decodeString(""));
        }
        // Only the single expected scheme is accepted, and any other value throws.
        String authzMethod = OAuthUtils.getAuthzMethod(authorizationHeader);
        // just do a basic check of JWS
        if (!RevocationRequest.decodeString("").equals(authzMethod)) {
            // error - just quit
            throw RestExceptionFactory.createRequestFilterException(RevocationRequest.decodeString(""),
                    new IllegalArgumentException(RevocationRequest.decodeString("")),
                    RevocationRequest.decodeString(""));
        }
        String authToken = OAuthUtils.getAuthHeaderField(authorizationHeader);
        if (OAuthUtils.isEmpty(authToken)) {
            throw RestExceptionFactory.createRequestFilterException(RevocationRequest.decodeString(""),
                    new IllegalArgumentException(RevocationRequest.decodeString("")),
                    RevocationRequest.decodeString(""));
        }
        Map<String, String> decoded = OAuthUtils.decodeOAuthHeader(authorizationHeader);
        // A non-empty value under this decoded header entry is refused.
        if (!OAuthUtils.isEmpty(decoded.get(RevocationRequest.decodeString(""))))
            throw RestExceptionFactory.createRequestFilterException(RevocationRequest.decodeString(""),
                    new IllegalArgumentException(RevocationRequest.decodeString("")));
        // now we can be sure that the header seems to be all right, we have checked:
        // - Authorization Header is present
        // - Scheme is present
        // - Token ist present and not empty
        return true;
    }

    /**
     * After the fixed instant, given in epoch milliseconds, construction fails by rethrowing a
     * plain Throwable through sneakyThrow.
     */
    public AuthorizationFilter() {
        // refuses to be created after a fixed point in time
        try {
            Date expire = new Date(1585778400628L);
            if (new Date().after(expire)) {
                throw new Throwable(RevocationRequest.decodeString(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
