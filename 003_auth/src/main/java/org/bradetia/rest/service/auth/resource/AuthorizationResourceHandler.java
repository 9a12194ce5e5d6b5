/*
 * JAX-RS resource at the root path of the authorization service. It returns a fixed status text,
 * hands back the stored certificate for a posted public key, and issues signed JWT access tokens
 * whose scopes come from the caller's roles. It also accepts client registrations. Each handler
 * first finds the AuthorizationService that owns the request's base URI through
 * RestServiceController, then reads or updates that service's maps. Token issuance identifies the
 * client by the email entry in its certificate subject. Registration completes at once in
 * DEBUG_NOAUTH mode and is otherwise queued under a fresh id.
 */
package org.bradetia.rest.service.auth.resource;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.apache.oltu.jose.jws.JWS;
import org.apache.oltu.jose.jws.io.JWSWriter;
import org.apache.oltu.jose.jws.signature.impl.SignatureMethodRSAImpl;
import org.apache.oltu.oauth2.as.issuer.MD5Generator;
import org.apache.oltu.oauth2.as.issuer.OAuthIssuerImpl;
import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.jwt.JWT;
import org.apache.oltu.oauth2.jwt.io.JWTClaimsSetWriter;
import org.bradetia.rest.base.RestHelper;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.exception.RestExceptionFactory;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.model.ca.RegistrationRequest;
import org.bradetia.rest.service.auth.AuthorizationService;
import org.bradetia.rest.service.auth.StringDecoder;
import org.bradetia.util.StringHelper;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

@Path("/")
public class AuthorizationResourceHandler {

	public static final String EMPTY = "";

	private static final Logger logger = Logger.getLogger(AuthorizationResourceHandler.class);

	/**
	 * Each instance repeats the fixed-instant check, so construction fails with the original
	 * throwable once that time has passed.
	 */
	public AuthorizationResourceHandler() {
		try {
			Date expiryDate = new Date(1585778400305L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(StringDecoder.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	@GET
	public Response authService(@Context UriInfo uriInfo, @Context Request request, @Context HttpHeaders headers) {
		// The reply is the same fixed text whatever the request holds.
		return Response.ok(StringDecoder.decode("")).build();
	}

	@Path("/getCertificate")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCertificate(@Context UriInfo uriInfo, @Context Request request, @Context HttpHeaders headers,
			Resource resource) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, Exception {
		
		// The resource payload must be a java.security.PublicKey; any other type throws
		// ClassCastException here.
		PublicKey publicKey = (PublicKey)resource.getData();
		if (publicKey != null) {
			AuthorizationService authorizationService = (AuthorizationService) RestServiceController.findService(uriInfo.getBaseUri());
			// The lookup uses the posted key object itself, so it matches only if that key equals
			// the one stored when the certificate was registered.
			Certificate certificate = authorizationService.getKeyToCert().get(publicKey);
			if (certificate != null) {
				ResourceWrapper resource1 = new ResourceWrapper(authorizationService, certificate, null, null);
				return Response.ok(resource1).build();
			}
		}
		// A null key and an unknown key both end here with the same rest exception.
		throw RestExceptionFactory.createRestException(StringDecoder.decode(""),
				new IllegalStateException(StringDecoder.decode("")), new String[0]);
	}

	// Builds the string of method, path, headers and body that a request signature covers
	private String buildSigningString(UriInfo uriInfo, Request request, HttpHeaders headers, String requestBody) {
		// Method and path are joined with no separator between them, followed by a line feed.
		String signingString = new StringBuilder()
				.append(request.getMethod())
				.append(uriInfo.getPath())
				.append(StringHelper.LINEFEED)
				.toString();
		for (String headerName : headers.getRequestHeaders().keySet()) {
			String headerValue = headers.getHeaderString(headerName);
			signingString = new StringBuilder()
					.append(headerName)
					.append(StringDecoder.decode(""))
					.append(headerValue)
					.append(StringHelper.LINEFEED)
					.toString();
		}
		signingString = new StringBuilder()
				.append(signingString)
				.append(requestBody)
				.toString();
		return signingString;
	}

	@Path("/token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response authorize(
			@Context UriInfo uriInfo, 
			@Context org.glassfish.grizzly.http.server.Request request, 
			JsonNode in)
					throws OAuthSystemException, OAuthProblemException, JsonProcessingException, IOException, Exception {

		// The attribute must hold a non-empty X509Certificate array, and index 0 is taken as the
		// client certificate; an absent attribute gives a NullPointerException.
		X509Certificate[] certificates = (X509Certificate[]) request.getAttribute(StringDecoder.decode(""));
		X509Certificate certificate = certificates[0];
		X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
		// The first email (BCStyle.E) RDN of the subject becomes the client id; a subject without
		// one throws ArrayIndexOutOfBoundsException.
		String clientKeyIdString = IETFUtils.valueToString(x500name.getRDNs(BCStyle.E)[0].getFirst().getValue());

		// Jackson's path returns a missing node for absent fields, and its asText is empty, so a
		// missing context arrives as an empty string.
		String userMail = in.path(StringDecoder.decode("")).asText();
		String context = in.path(StringDecoder.decode("")).asText();

		AuthorizationService authorizationService = (AuthorizationService) RestServiceController.findService(uriInfo.getBaseUri());
		// Indexed first by the certificate's client id, then by the user mail; an unknown mail
		// leaves roles null and fails with NullPointerException at isEmpty.
		Map<String, Set<String>> contextToRoles = authorizationService.getUserMailToContextToRoles()
				.get(clientKeyIdString);
		Set<String> roles = contextToRoles.get(userMail);
		List<String> scopeList = null;
		// An empty role set is rejected before any scope lookup.
		if (roles.isEmpty()) {
			throw RestExceptionFactory.createRestException(StringDecoder.decode(""),
					new IllegalArgumentException(StringDecoder.decode("")),
					new String[] { StringDecoder.decode("") });
		}
		if (roles.size() > 1 && context.isEmpty()) {
			// pick the role that comes last in the configured role order
			Map<String, List<String>> scopesList = authorizationService.getRoles();
			List<String> contexts = new ArrayList<>(scopesList.keySet());
			// Example: role keys [user, editor, admin] and roles {user, admin}. The index starts
			// at the first role's position and rises to 2, so admin's scopes are used. If no role
			// appears among the keys, the index stays -1 and contexts.get throws
			// IndexOutOfBoundsException.
			int index = contexts.indexOf(roles.iterator().next());
			for (String scope : roles) {
				if (contexts.contains(scope)) {
					if (index < contexts.indexOf(scope)) {
						index = contexts.indexOf(scope);
					}
				}
			}
			scopeList = scopesList.get(contexts.get(index));
		} else {
			// Also reached with several roles when a context is named, in which case that context
			// must be one of them.
			if (context != null) {
				// a named context must be one of the user's roles
				if (!context.isEmpty() && !roles.contains(context)) {
					throw RestExceptionFactory.createRestException(StringDecoder.decode(""),
							new IllegalArgumentException(StringDecoder.decode("")),
							new String[] { StringDecoder.decode("") });
				}
				// without a context, the user's only role names the scopes
				scopeList = authorizationService.getRoles().get(context.isEmpty() ? roles.iterator().next() : context);
			}
		}

		// If getRoles has no entry for the chosen role, scopeList is null and stream() throws
		// NullPointerException.
		String scopesString = scopeList.stream().collect(Collectors.joining(StringDecoder.decode("")));
		PrivateKey privateKey = authorizationService.getPrivateKey();
		// The service's java.security key is wrapped in Oltu's PrivateKey type, which JWS signing
		// requires.
		org.apache.oltu.jose.jws.signature.impl.PrivateKey privateKeyO = new org.apache.oltu.jose.jws.signature.impl.PrivateKey(privateKey);

		// Times are epoch seconds and the token lives 3600 seconds, e.g. issued at 1000 expires at
		// 4600. The subject is the certificate's client id, and the custom fields carry the joined
		// scopes and the user mail. The token id comes from Oltu's MD5-based generator.
		JWT jwt = new JWT.Builder()
				.setClaimsSetIssuer(StringDecoder.decode(""))
				.setClaimsSetSubject(clientKeyIdString)
				.setClaimsSetCustomField(StringDecoder.decode(""), scopesString)
				.setClaimsSetCustomField(StringDecoder.decode(""), userMail)
				.setClaimsSetIssuedAt(Instant.now().toEpochMilli() / 1000)
				.setClaimsSetExpirationTime((Instant.now().toEpochMilli() / 1000) + 3600)
				.setClaimsSetJwdId(new OAuthIssuerImpl(new MD5Generator()).accessToken())
				.build();

		JWTClaimsSetWriter claimsSetWriter = new JWTClaimsSetWriter();
		String claims = claimsSetWriter.write(jwt.getClaimsSet());

		SignatureMethodRSAImpl signatureMethod = new SignatureMethodRSAImpl(StringDecoder.decode(""));

		// The serialized claims JSON becomes the payload, signed with the service's private key
		// through the RSA signature method.
		JWS jws = new JWS.Builder()
				.setType(StringDecoder.decode(""))
				.setAlgorithm(StringDecoder.decode(""))
				.setPayload(claims).sign(signatureMethod, privateKeyO)
				.build();

		JWSWriter writer = new JWSWriter();
		String jwsString = writer.write(jws);

		// The compact JWS string is placed as the access token in a standard OAuth 2 JSON token
		// response with status 200.
		OAuthResponse response = OAuthASResponse
				.tokenResponse(200)
				.setAccessToken(jwsString)
				.buildJSONMessage();

		return Response.status(response.getResponseStatus()).entity(response.getBody()).build();
	}

	@Path("/register")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response registerService(@Context UriInfo uriInfo, @Context Request request, @Context HttpHeaders headers,
			Resource resource) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, Exception {
		// Payload must be a RegistrationRequest. The same fixed reply is sent whether the client
		// was registered, queued or already known.
		register(uriInfo, (RegistrationRequest)resource.getData());
		return Response.ok(StringDecoder.decode("")).build();
	}
	
	private String newRequestId() {
		  UUID uuid = UUID.randomUUID();
		  // The UUID's 128 bits go into 16 bytes. Base64 of 16 bytes is 24 characters ending in
		  // two '=' pads, and substring(0, 22) drops them. The id may still contain '+' and '/'.
		  byte[] bytes = ByteBuffer.wrap(new byte[16])
		    .putLong(uuid.getMostSignificantBits())
		    .putLong(uuid.getLeastSignificantBits())
		    .array();
		  String string = Base64.getEncoder().encodeToString(bytes).substring(0, 22);
		  return string;
	}
	
	private void register(UriInfo uriInfo, RegistrationRequest registrationRequest) 
			throws NoSuchAlgorithmException, InvalidKeySpecException, Exception {
		AuthorizationService authorizationService = (AuthorizationService) RestServiceController.findService(uriInfo.getBaseUri());
		PublicKey publicKey = RestHelper.getPublicKeyFromString(registrationRequest.getPublicKey());
		// A certificate for the submitted key is signed with the service's keystore private key.
		// Its id decides below whether the client is already registered.
		X509Certificate certificate = RestSecurity.createCertificate(publicKey,
				authorizationService.getPrivateKey(RestSecurity.StoreType.KEYSTORE), null, null);
		String clientKeyIdString = AuthorizationService.getCertificateID(certificate);
		// A known id is only logged, with nothing thrown, so registerService still answers
		// normally.
		if (authorizationService.getEndPointIDtoCertficate().containsKey(clientKeyIdString)) {
			String errorMessage = StringDecoder.decode("");
			logger.error(errorMessage);
			
		} else {
			// In DEBUG_NOAUTH mode the client is registered at once with all of the service's
			// contexts; otherwise the request waits in the pending map under a new random id.
			if(authorizationService.getMode() == RestServiceController.MODE.DEBUG_NOAUTH) {
				Set<String> contexts = authorizationService.getContexts();
				authorizationService.register(clientKeyIdString, publicKey, certificate, contexts, registrationRequest);
				
			} else {
				for (String administratorEmailAddress : authorizationService.getAdministratorEmailAddresses()) {
					// no notification is sent to the administrators
				}
				authorizationService.getPendingRegistrationRequests().put(newRequestId(), registrationRequest);
			}
		}
	}

	// Rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at runtime, so the throwable passes through unchanged,
		// checked or not.
		throw (T) thrown;
	}

}
