/*
 * Rejects JAX-RS requests unless they carry a Bearer token in the JSON Web Signature format whose
 * signature, expiry and scope allow the called method and path. filter lets five server state
 * handling paths through unchecked. For all other paths, validateRequest checks the form of the
 * Authorization header, and validateToken then checks the token against the service found for the
 * request's base URI. Every failure is raised as an exception built by RestExceptionFactory, and a
 * request that passes simply continues to its resource method.
 */
package org.bradetia.rest.service;

import java.io.IOException;
import java.security.KeyStoreException;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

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

public class AuthorizationRequestFilter implements ContainerRequestFilter {

    private static final Logger log = Logger.getLogger(AuthorizationRequestFilter.class);

    /**
     * Method which first validates request and extracts the request header from
     * request. Then it validates extracted header before final authorization
     * step. Server state handling paths are not checked.
     *
     * Request without expected header is rejected.
     *
     * @param requestContext the incoming request
     */
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // The test uses endsWith on the relative path, so any path ending in one of these five
        // suffixes skips both the header and the token checks; saveConfig is not in the list and
        // still needs a token.
        if (requestContext.getUriInfo().getPath().endsWith("serverStateHandling/ping") ||
                requestContext.getUriInfo().getPath().endsWith("serverStateHandling/shutdown") ||
                requestContext.getUriInfo().getPath().endsWith("serverStateHandling/hardCrash") ||
                requestContext.getUriInfo().getPath().endsWith("serverStateHandling/weakCrash") ||
                requestContext.getUriInfo().getPath().endsWith("serverStateHandling/register")) {
            return;
        }

        // validateRequest either returns true or throws, so validateToken runs only after the
        // header has passed every form check.
        boolean isRequestValid = validateRequest(requestContext);
        if (isRequestValid) {
            validateToken(requestContext);
        }
    }

    /**
     * Method validate the request.Conditions such as whether the extracted
     * header is null, request has correct authorization method and have all the
     * parameters needed to execute final authorization are tested here. If
     * there's a tested variable which doesn't meet the condition, the required
     * error is thrown.
     *
     * In the third and final step of request validation oauth_signature_method
     * parameter is checked. If it is present, it is a communication with OAuth
     * V1.0 and appropriate exception is thrown.
     */
    private boolean validateRequest(ContainerRequestContext requestContext) throws IOException {

        String authzHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);

        // A request with no Authorization header is caught here as empty and refused with code
        // 10053, like the other form errors below.
        if (OAuthUtils.isEmpty(authzHeader)) {
            throw RestExceptionFactory.createRequestFilterException("10053",
                    new IllegalArgumentException("Missing authorization header"),
                    "developersMessage=" + "Missing authorization header");
        }

        final String authzMethod = OAuthUtils.getAuthzMethod(authzHeader);

        // The scheme extracted from the header is compared with equals, so it must be exactly
        // "Bearer", including case.
        if (!"Bearer".equals(authzMethod)) {
            throw RestExceptionFactory.createRequestFilterException("10053",
                    new IllegalArgumentException("Incorrect authorization method"),
                    "developersMessage=" + "Incorrect authorization method");
        }

        final String headerField = OAuthUtils.getAuthHeaderField(authzHeader);

        if (OAuthUtils.isEmpty(headerField)) {
            throw RestExceptionFactory.createRequestFilterException("10053",
                    new IllegalArgumentException("Missing required parameter"),
                    "developersMessage=" + "Missing required parameter");
        }

        // decodeOAuthHeader parses the name=value pairs of the header; an oauth_signature_method
        // entry marks an OAuth 1.0 style header, which is refused even though the scheme is
        // Bearer.
        Map<String, String> values = OAuthUtils.decodeOAuthHeader(authzHeader);
        String oauthVersionDiff = values.get("oauth_signature_method");

        if (!OAuthUtils.isEmpty(oauthVersionDiff)) {
            throw RestExceptionFactory.createRequestFilterException("10053",
                    new IllegalArgumentException("Incorrect OAuth version. Found OAuth V1.0."));
        }
        return true;
    }

    private void validateToken(ContainerRequestContext requestContext) throws IOException {

        // The service found by base URI supplies both the key that verifies the token and the
        // request rights map used for the scope check.
        AbstractService currentService = RestServiceController.findService(requestContext.getUriInfo().getBaseUri());

        PublicKey publicKey;
        try {
            publicKey = new PublicKey(currentService.getAuthPublicKey());
        } catch (KeyStoreException | NullPointerException ex) {
            throw RestExceptionFactory.createRequestFilterException("100111",
                    new IllegalArgumentException("Missing public key"),
                    "userMessage=" + "Missing public key");
        }

        String authHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
        // The token is the header field after the scheme, already known to be non-empty from
        // validateRequest.
        String accessToken = OAuthUtils.getAuthHeaderField(authHeader);
        JWS jws = null;
        try {
            jws = (JWS) new JWSReader().read(accessToken);
        } catch (Exception ex) {
            throw RestExceptionFactory.createRequestFilterException("10024",
                    ex,
                    "userMessage=" + "Invalid token");
        }
        // The algorithm named in the token's own header selects the RSA signature method used to
        // check it against the service key.
        if (!jws.validate(new SignatureMethodRSAImpl(jws.getHeader().getAlgorithm()), publicKey)) {
            throw RestExceptionFactory.createRequestFilterException("10024",
                    new IllegalArgumentException("Access denied"),
                    "userMessage=" + " Access denied");
        }
        Map<String, Object> claims = JSONUtils.parseJSON(jws.getPayload());
        // exp is read as seconds since the epoch and cast to int, so the claim must arrive as a
        // JSON integer; the token stays valid through that second, e.g. exp 1000 passes at second
        // 1000 and fails at 1001.
        if (Instant.now().toEpochMilli() / 1000 > (int) claims.get("exp")) {
            throw RestExceptionFactory.createRequestFilterException("10024",
                    new IllegalArgumentException("Token is expired"),
                    "userMessage=" + " Token is expired");
        }
        String scope = (String) claims.get("scope");
        Map requestRights = currentService.getRequestRightsMap();
        String requestMethod = requestContext.getMethod();
        String requestUriPath = requestContext.getUriInfo().getRequestUri().getPath();
        MultivaluedMap<String, String> pathParametersMap = requestContext.getUriInfo().getPathParameters();
        // Each path segment equal to the first value of a path parameter is turned back into its
        // template, e.g. GET /api/users/42 with id=42 becomes /api/users/{id}; the lookarounds
        // keep 42 inside /api/users/142 from matching.
        for (Map.Entry<String, List<String>> parameterEntry : pathParametersMap.entrySet()) {
            requestUriPath = requestUriPath.replaceAll("(?<=/)" + Pattern.quote(parameterEntry.getValue().get(0)) + "(?=/|$)",
                    Matcher.quoteReplacement("{" + parameterEntry.getKey() + "}"));
        }
        // Rights map keys pair an HTTP method with a templated path, and values are right names;
        // an unknown pair gives null and is refused below.
        String rightName = (String) requestRights.get(Pair.of(requestMethod, requestUriPath));

        // The scope is one string and the right name only has to occur somewhere in it, e.g. scope
        // "read write" grants the right "write".
        if (rightName == null || !scope.contains(rightName)) {
            throw RestExceptionFactory.createRequestFilterException("10024",
                    new IllegalArgumentException("Wrong scope"),
                    "userMessage=" + "Wrong scope");

        }
    }
}
