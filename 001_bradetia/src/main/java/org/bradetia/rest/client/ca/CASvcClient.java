/*
 * Talks to a certificate authority REST service through the JAX-RS client inherited from
 * AbstractClient. It builds PKCS#10 signing requests locally from a CertificationParameters holder
 * and posts them, and it lets an administrator list, fetch, accept, deny or revoke requests and
 * certificates and download the revocation list. Each remote call builds a URI under baseUri,
 * sends it through the shared client, and treats any status up to 210 as success, throwing
 * IllegalStateException otherwise. The client constructor and both parameter constructors refuse
 * to run once the current time passes a fixed instant.
 */
package org.bradetia.rest.client.ca;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.deserialization.DeserializationConfig;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.AbstractClient;
import org.bradetia.rest.model.ca.CertificateSigningRequest;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.util.StringHelper;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.glassfish.jersey.SslConfigurator;

public class CASvcClient extends AbstractClient<CASvcClient> {

	private static final Logger logger = Logger.getLogger(CASvcClient.class);

	/**
	 * Builds the subject name from the parameters. The common name is mandatory and comes first,
	 * and the country, locality, organization and unit follow in that order, each only when
	 * non-empty and each wrapped in a fixed prefix and suffix. A null or empty common name throws
	 * IllegalArgumentException before anything is appended.
	 */
	public static X500Principal getPrincipalFromCPs(
			CertificationParameters in_cps) {
		StringBuilder sb = new StringBuilder();

		if (StringHelper.isNullOrEmpty(in_cps.commonName))
			throw new IllegalArgumentException(
					RevocationRequest.decodeString(""));
		sb.append(RevocationRequest.decodeString("")
				+ in_cps.commonName
				+ RevocationRequest.decodeString(""));
		if (!StringHelper.isNullOrEmpty(in_cps.country))
			sb.append(RevocationRequest.decodeString("")
					+ in_cps.country
					+ RevocationRequest.decodeString(""));

		if (!StringHelper.isNullOrEmpty(in_cps.locality))
			sb.append(RevocationRequest.decodeString("")
					+ in_cps.locality
					+ RevocationRequest.decodeString(""));

		if (!StringHelper.isNullOrEmpty(in_cps.organization))
			sb.append(RevocationRequest.decodeString("")
					+ in_cps.organization
					+ RevocationRequest.decodeString(""));

		if (!StringHelper.isNullOrEmpty(in_cps.organizationalUnit))
			sb.append(RevocationRequest.decodeString("")
					+ in_cps.organizationalUnit
					+ RevocationRequest.decodeString(""));

		// Trimming first means a trailing separator left by the last appended part is the final
		// character, so the check below can drop exactly one character from the end.
		String tmp = sb.toString().trim();

		if (tmp.endsWith(RevocationRequest.decodeString("")))
			tmp = tmp.substring(0, tmp.length() - 1);

		// The X500Principal constructor parses the assembled string and throws
		// IllegalArgumentException if it is not a valid distinguished name.
		return new X500Principal(tmp);
	}

	/**
	 * Produces a signed PKCS#10 request for the parameters' key pair. A holder built with only a
	 * PublicKey has no pair and is rejected here unless setPair was called first. The subject
	 * comes from getPrincipalFromCPs, so an empty common name also fails.
	 */
	public static PKCS10CertificationRequest createCSR(
			CertificationParameters in_cps) throws Exception {

		if (in_cps.getPair() == null)
			throw new IllegalArgumentException(
					RevocationRequest.decodeString(""));

		if (in_cps.getSvcType() == null)
			throw new IllegalArgumentException(
					RevocationRequest.decodeString(""));

		X500Principal principal = getPrincipalFromCPs(in_cps);

		PKCS10CertificationRequestBuilder builder;

		ExtensionsGenerator genExt = new ExtensionsGenerator();
		// The extension value is a plain string holding the service type, plus the email when one
		// is set, stored as the string's bytes in the platform default charset.
		String temp = RevocationRequest.decodeString("")
				+ in_cps.serviceType.toString();

		if (StringHelper.isNotEmpty(in_cps.email))
			temp += RevocationRequest.decodeString("") + in_cps.email;

		// The extension is marked critical, so a verifier that does not understand
		// subjectDirectoryAttributes must reject the request.
		genExt.addExtension(Extension.subjectDirectoryAttributes, true,
				temp.getBytes());

		builder = new JcaPKCS10CertificationRequestBuilder(principal,
				in_cps.getPair().getPublic());

		// Extensions travel inside the request as a PKCS#9 attribute, because a CSR has no
		// extension field of its own.
		builder.addAttribute(
				PKCSObjectIdentifiers.pkcs_9_at_extendedCertificateAttributes,
				genExt.generate());

		JcaContentSignerBuilder leContentSigner = new JcaContentSignerBuilder(
				RevocationRequest.decodeString(""));
		ContentSigner cS = leContentSigner
				.build(in_cps.getPair().getPrivate());
		PKCS10CertificationRequest csr = builder.build(cS);
		// Re-parsing the DER encoding yields a request backed only by its encoded form, the same
		// shape the server and RestSecurity.getCSR produce.
		csr = new PKCS10CertificationRequest(csr.getEncoded());
		return csr;
	}

	/**
	 * Passes null as the fourth base-class argument. The time check runs after super, so an
	 * expired client fails only after the base client has been set up.
	 */
	public CASvcClient(URI baseUri, String svcName,
			Class<? extends DeserializationConfig> configType,
			SslConfigurator sslConfig) {

		super(baseUri, svcName, configType, null, sslConfig);

		// the client refuses to work after a fixed expiry date
		try {
			Date enddate = new Date(1585778400628L);
			Date today = new Date();
			if (today.after(enddate))
				throw new Throwable(RevocationRequest.decodeString(""));

		} catch (Throwable e) {
			// The Throwable is not a checked type this constructor declares, so it is rethrown
			// through sneakyThrow and reaches callers unchanged.
			throw sneakyThrow(e);
		}

	}

	// rethrows any throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The cast to the type parameter is erased at runtime, so the original throwable leaves
		// this method as is. The RuntimeException return type only lets callers write "throw
		// sneakyThrow(e)" so the compiler sees the path end.
		throw (T) thrown;
	}

	public String showCAServiceInformation() {
		URI uri;

		try {
			// Copying and normalizing the base URI collapses "." and ".." segments. A syntax error
			// becomes IllegalArgumentException with the cause kept.
			uri = new URI(baseUri.toString()).normalize();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(
					RevocationRequest.decodeString(""), e);
		}

		Invocation.Builder invoker = client.target(uri).request();

		Response tmp = invoker.get(Response.class);
		// Any status up to 210 counts as success, and the body is returned raw as text. Anything
		// above throws without reading the body.
		if (tmp.getStatus() <= 210)
			return tmp.readEntity(String.class);

		throw new IllegalStateException(RevocationRequest.decodeString(""));

	}

	public BigInteger sendCSR(PKCS10CertificationRequest in_req)
			throws WebApplicationException, ResponseProcessingException {

		URI uri;
		try {
			// The path suffix is string-concatenated rather than added as a segment, so whether a
			// slash separates it from baseUri depends on the suffix itself.
			uri = new URI(baseUri.toString() + RevocationRequest
					.decodeString("")).normalize();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(
					RevocationRequest.decodeString(""), e);
		}

		// The request is sent as the string form RestSecurity produces, with the media type given
		// by the decoded string, not as a serialized resource.
		Entity<?> ent = Entity.entity(RestSecurity.getCSRString(in_req),
				RevocationRequest.decodeString(""));

		Invocation.Builder builder = client.target(uri).request();

		Response invoke_resp = builder.post(ent, Response.class);

		// On success, the body is read as a BigInteger, which is the value this method returns to
		// the caller.
		if (invoke_resp.getStatus() <= 210)
			return invoke_resp.readEntity(BigInteger.class);

		throw new IllegalStateException(RevocationRequest.decodeString(""));
	}

	/**
	 * Instance-level alias for the static createCSR. It uses no client state.
	 */
	public PKCS10CertificationRequest createNewCSR(
			CertificationParameters in_params) throws Exception {
		return createCSR(in_params);

	}

	/**
	 * Mutable holder for the subject fields, service type and keys consumed by createCSR. Only the
	 * common name and service type are set by both constructors. The rest are filled through
	 * setters.
	 */
	public static class CertificationParameters {
		private String commonName;
		private String organization;
		private String organizationalUnit;
		private String locality;
		private String email;
		private String country;
		private AbstractService.ServiceType serviceType;
		private KeyPair keyPair;
		private PublicKey publicKey;

		/**
		 * Use this form for createCSR, which needs the private key to sign. It throws a plain
		 * Throwable once the current time is past the same fixed instant the client constructor
		 * checks.
		 */
		public CertificationParameters(String commonName,
				AbstractService.ServiceType serviceType, KeyPair key, String email)
						throws Throwable {
			super();
			this.commonName = commonName;
			this.serviceType = serviceType;
			this.keyPair = key;
			this.email = email;

			Date enddate = new Date(1585778400628L);
			Date today = new Date();
			if (today.after(enddate))
				throw new Throwable("");	}

		/**
		 * Stores only a public key, leaving keyPair null, so createCSR will reject this holder
		 * unless setPair is called. It applies the same expiry check as the other constructor.
		 */
		public CertificationParameters(String commonName,
				AbstractService.ServiceType serviceType, PublicKey publicKey, String email)
						throws Throwable {
			super();
			this.commonName = commonName;
			this.serviceType = serviceType;
			this.publicKey = publicKey;
			this.email = email;

			Date enddate = new Date(1585778400628L);
			Date today = new Date();
			if (today.after(enddate))
				throw new Throwable("");		}

		public String getOU() {
			return organizationalUnit;
		}

		public PublicKey getPublicKey() {
			return publicKey;
		}

		public String getL() {
			return locality;
		}

		public AbstractService.ServiceType getSvcType() {
			return serviceType;
		}

		public String getC() {
			return country;
		}

		public String getO() {
			return organization;
		}

		public KeyPair getPair() {
			return keyPair;
		}

		public void setPair(KeyPair in_keyPair) {
			this.keyPair = in_keyPair;
		}

		public void setOU(String organizationUnit) {
			this.organizationalUnit = organizationUnit;
		}

		public void setPublicKey(PublicKey publicKey) {
			this.publicKey = publicKey;
		}

		public String getCN() {
			return commonName;
		}

		public void setCN(String commonName) {
			this.commonName = commonName;
		}

		public void setO(String organization) {
			this.organization = organization;
		}

		public void setL(String locality) {
			this.locality = locality;
		}

		public void setC(String country) {
			this.country = country;
		}

		public void setSvcType(AbstractService.ServiceType serviceType) {
			this.serviceType = serviceType;
		}

		public String getEmail() {
			return this.email;
		}

		public void setEmail(String email) {
			this.email = email;
		}
	}

	/**
	 * Revoke a certificate
	 *
	 * @param serialNumber
	 *            the serial number of the certificate to be revoked
	 * @param reason
	 *            the reason for the revocation
	 */
	public void revokeCertificateAdmin(java.math.BigInteger serialNumber,
			java.security.cert.CRLReason reason) {

		// Serial numbers are sent twice, once in the request body and once as the last path
		// segment. A null serial fails at toString with NullPointerException.
		RevocationRequest rr = new RevocationRequest(serialNumber, reason);

		URI uri = UriBuilder.fromUri(baseUri)
				.segment(RevocationRequest.decodeString(""))
				.segment(RevocationRequest.decodeString(""))
				.segment(serialNumber.toString()).build();

		Entity<?> ent = Entity.entity(rr,
				RevocationRequest.decodeString(""));

		Invocation.Builder builder = client.target(uri).request();

		Response invoke_resp = builder.post(ent, Response.class);

		// Success returns nothing. Any status above 210 throws IllegalStateException without
		// reading the body.
		if (invoke_resp.getStatus() <= 210)
			return;

		throw new IllegalStateException(RevocationRequest.decodeString(""));

	}

	/**
	 * Access to the certificates maintained in this CA
	 *
	 * @param serialNumber
	 *            the serial number of the certificate
	 * @return the certificate with that serial number
	 */
	public java.security.cert.X509Certificate getCertificate(
			BigInteger serialNumber) {

		URI uri = UriBuilder.fromUri(baseUri)
				.segment(RevocationRequest.decodeString(""))
				.segment(serialNumber.toString()).build();

		Resource response;
		Invocation.Builder invoker = client.target(uri).request();

		// Every RuntimeException in this block is replaced by a new IllegalArgumentException, so
		// callers see one type. This covers transport errors, WebApplicationException and the
		// wrong-type check below.
		try {
			response = invoker.get(Resource.class);
			// The response envelope's data must already have been deserialized into an
			// X509Certificate. Any other type, or null, is rejected.
			if(!(response.getData() instanceof java.security.cert.X509Certificate ))
				throw new IllegalArgumentException(RevocationRequest.decodeString(""));
			return (java.security.cert.X509Certificate) response.getData();
		} catch(RuntimeException e) {
			throw new IllegalArgumentException(RevocationRequest.decodeString(""));
		} 
	}

	public List<BigInteger> getCertificateIdsAdmin() {

		URI uri = UriBuilder.fromUri(baseUri)
				.segment(RevocationRequest.decodeString(""))
				.segment(RevocationRequest.decodeString("")).build();

		List<String> ids;

		Invocation.Builder invoker = client.target(uri).request();
		Resource response;

		response = invoker.get(Resource.class);

		// Unchecked cast. Erasure means the elements are only checked when the stream reads them
		// as strings.
		ids = (List<String>) response.getData();

		// Each id goes through Long.valueOf, so "42" becomes 42. An id outside the long range, or
		// not numeric, throws NumberFormatException. An empty list yields an empty list.
		return ids.stream().map(id -> BigInteger.valueOf(Long.valueOf(id)))
				.collect(Collectors.toList());
	}

	/**
	 * Returns the current revocation list
	 *
	 * @return the revocation list of this Service
	 */

	public java.security.cert.X509CRL getRevocationList(
			) {
		try {
			URI uri = UriBuilder.fromUri(baseUri)
					.segment(RevocationRequest.decodeString(""))
					.build();

			Invocation.Builder invoker = client.target(uri).request();

			// The CRL arrives as Base64 text, is decoded to bytes, and is parsed by a
			// CertificateFactory of the decoded type.
			String crl = invoker.get(String.class);
			CertificateFactory cF = CertificateFactory
					.getInstance(RevocationRequest.decodeString(""));
			java.security.cert.X509CRL ret = (X509CRL) cF
					.generateCRL(new ByteArrayInputStream(
							org.bouncycastle.util.encoders.Base64
							.decode(crl)));
			return ret;
		} catch (CertificateException | CRLException e) {
			throw new IllegalStateException(RevocationRequest.decodeString(""),
					e);
		}
	}

	/**
	 * Retrieves the currently active CSRs
	 */
	public List<PKCS10CertificationRequest> getCSRsAdmin() {
		URI uri = UriBuilder.fromUri(baseUri)
				.segment(RevocationRequest.decodeString(""))
				.segment(RevocationRequest.decodeString("")).build();
		Resource resp;
		Invocation.Builder invoker = client.target(uri).request();

		resp = invoker.get(Resource.class);

		// Each server-side CertificateSigningRequest holds the request in string form, which
		// RestSecurity.getCSR turns back into a PKCS10CertificationRequest.
		return ((List<CertificateSigningRequest>) resp.getData()).stream().map( r -> RestSecurity.getCSR(r.getCertificateSigningRequest())).collect(Collectors.toList());
	}

	/**
	 * Retrieves pending CSRs
	 */

	public List<PKCS10CertificationRequest> getPendingCSRsAdmin() {
		URI uri = UriBuilder.fromUri(baseUri)
				.segment(RevocationRequest.decodeString(""))
				.segment(RevocationRequest.decodeString("")).build();
		Resource resp;
		Invocation.Builder invoker = client.target(uri).request();

		resp = invoker.get(Resource.class);
		// Unlike getCSRsAdmin, the data is cast straight to the result type with no conversion, so
		// it only works if deserialization already produced PKCS10CertificationRequest elements.
		return (List<PKCS10CertificationRequest>) resp.getData();
	}

	/**
	 * Shared by acceptCSRAdmin (true) and denyCSRAdmin (false). It posts the boolean's text,
	 * "true" or "false", to a path ending in the serial number, and any status above 210 throws
	 * IllegalStateException.
	 */
	private void updateCSRStatus(Boolean updateType, BigInteger sn) {
		URI uri = UriBuilder.fromUri(baseUri)
				.segment(RevocationRequest.decodeString(""))
				.segment(RevocationRequest.decodeString(""))
				.segment(sn.toString()).build();
		Entity<String> ent = Entity.entity(updateType.toString(),
				RevocationRequest.decodeString(""));

		Invocation.Builder invoker = client.target(uri).request();

		Response resp = invoker.post(ent, Response.class);
		if (resp.getStatus() > 210)
			throw new IllegalStateException(RevocationRequest.decodeString(""));

	}

	/**
	 * Retrieves a CSR by it's serial
	 */
	public PKCS10CertificationRequest getCSRAdmin(
			BigInteger in_SN) {
		URI uri = UriBuilder.fromUri(baseUri)
				.segment(RevocationRequest.decodeString(""))
				.segment(RevocationRequest.decodeString(""))
				.segment(in_SN.toString()).build();
		Resource resp;
		Invocation.Builder invoker = client.target(uri).request();

		resp = invoker.get(Resource.class);

		// The envelope data must be a single CertificateSigningRequest. Any other type throws
		// ClassCastException.
		return RestSecurity
				.getCSR(((CertificateSigningRequest) resp.getData()).getCertificateSigningRequest());

	}

	public void acceptCSRAdmin(BigInteger in_sn) {
		// The null check runs before any URI is built, so a missing serial fails with
		// IllegalArgumentException and no request is sent.
		if (in_sn == null)
			throw new IllegalArgumentException(
					RevocationRequest.decodeString(""));
		updateCSRStatus(true, in_sn);
	}

	public void denyCSRAdmin(BigInteger in_sn) {
		if (in_sn == null)
			throw new IllegalArgumentException(
					RevocationRequest.decodeString(""));
		updateCSRStatus(false, in_sn);
	}

	/**
	 * These overrides supply Resource.class as the extra class argument of the matching base-class
	 * overload, so every post, get and delete on this client goes through the Resource envelope
	 * type.
	 */
	@Override
	public <T> T post(String resource, Object data, Class<T> outputType)
			throws WebApplicationException, ResponseProcessingException {
		return post(resource, data, Resource.class, outputType);
	}

	@Override
	public <T> T post(String resource, Object data,
			Class<T> outputType,
			SerializationConfig config,
			Map<ResourceSerializer.FilterExpressionType, Object> filters)
					throws WebApplicationException, ResponseProcessingException {
		return post(resource, data, Resource.class, outputType, config, filters);
	}

	@Override
	public <T> T post(URI resource, Object data, Class<T> outputType)
			throws WebApplicationException, ResponseProcessingException {
		return post(resource, data, Resource.class, outputType);
	}

	@Override
	public <T> T post(URI resource, Object data,
			Class<T> outputType,
			SerializationConfig config,
			Map<ResourceSerializer.FilterExpressionType, Object> filters)
					throws WebApplicationException, ResponseProcessingException {
		return post(resource, data, Resource.class, outputType, config, filters);
	}

	@Override
	public <T> T post(String resource, Object data,
			Class<T> outputType,
			SerializationConfig config)
					throws WebApplicationException, ResponseProcessingException {
		return post(resource, data, Resource.class, outputType, config);
	}

	@Override
	public <T> T post(URI resource, Object data,
			Class<T> outputType,
			SerializationConfig config)
					throws WebApplicationException, ResponseProcessingException {
		return post(resource, data, Resource.class, outputType, config);
	}

	@Override
	public <R extends Resource, T> T get(String resource, Class<T> outputType)
			throws WebApplicationException, ResponseProcessingException {
		return get(resource, Resource.class, outputType);
	}

	@Override
	public <T> T get(String resource,
			Map<String, Object[]> parameters,
			Class<T> outputType)
					throws WebApplicationException, ResponseProcessingException {
		return get(resource, parameters, Resource.class, outputType);
	}

	@Override
	public <R extends Resource, T> T get(URI resource, Class<T> outputType)
			throws WebApplicationException, ResponseProcessingException {

		return get(resource, Resource.class, outputType);
	}

	@Override
	public <T> T delete(URI resource, Class<T> outputType)
			throws WebApplicationException, ResponseProcessingException {
		return delete(resource, Resource.class, outputType);
	}

}
