/*
 * Talks to a certificate authority REST service through the inherited JAX-RS client and
 * serviceUri. It reads service information and the revocation list, submits certificate signing
 * requests, fetches issued certificates, and drives administration calls that list, accept, deny
 * and revoke. Each call builds its URI from serviceUri and sends one request, then either reads
 * the body or only checks the status code. Static helpers turn a CertificationParameters holder
 * into an X.500 subject name and a signed PKCS#10 request, which sendCSR can then post.
 */
package org.bradetia.rest.client.ca;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.base.mapping.deserialization.DeserializationConfig;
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

    private static final Logger log = Logger.getLogger(CASvcClient.class);

    /**
     * Mutable holder for the subject fields, service type, email and keys. getPrincipalFromCPs and
     * createCSR read it, partly through the getters and partly through the fields directly.
     */
    public static class CertificationParameters {
        /**
         * Each of these five strings becomes one attribute of the subject name, written as CN=,
         * O=, OU=, C= or L=, and only CN is required.
         */
        private String CN;
        private String O;
        private String OU;
        private String C;
        private String L;
        /**
         * Written into the subject directory attributes extension as "Service Type: " followed by
         * its toString(), and createCSR rejects null.
         */
        private AbstractService.SERVICE_TYPE svcType;
        /**
         * Its public key goes into the request and its private key signs it, so it must be an RSA
         * pair to suit SHA256withRSA.
         */
        private KeyPair pair;
        private String email;
        /**
         * Set only by the second constructor or its setter, and createCSR does not read it.
         */
        private PublicKey publicKey;

        public CertificationParameters(String CN, AbstractService.SERVICE_TYPE svcType, KeyPair pair, String email) {
            this.CN = CN;
            this.svcType = svcType;
            this.pair = pair;
            this.email = email;
        }

        /**
         * Leaves pair null, so createCSR throws for a holder built this way unless setPair is
         * called afterwards.
         */
        public CertificationParameters(String CN, AbstractService.SERVICE_TYPE svcType, PublicKey pubKey, String email) {
            this.CN = CN;
            this.svcType = svcType;
            publicKey = pubKey;
            this.email = email;
        }

        public String getCN() {
            return CN;
        }

        public void setCN(String CN) {
            this.CN = CN;
        }

        public String getO() {
            return O;
        }

        public void setO(String o) {
            O = o;
        }

        public String getOU() {
            return OU;
        }

        public void setOU(String OU) {
            this.OU = OU;
        }

        public String getC() {
            return C;
        }

        public void setC(String c) {
            C = c;
        }

        public String getL() {
            return L;
        }

        public void setL(String l) {
            L = l;
        }

        public AbstractService.SERVICE_TYPE getSvcType() {
            return svcType;
        }

        public void setSvcType(AbstractService.SERVICE_TYPE svcType) {
            this.svcType = svcType;
        }

        public KeyPair getPair() {
            return pair;
        }

        public void setPair(KeyPair pair) {
            this.pair = pair;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public PublicKey getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(PublicKey publicKey) {
            this.publicKey = publicKey;
        }
    }

    public CASvcClient(URI serviceURI, String subPath,
                       Class<? extends DeserializationConfig> deserializationConfigClass, SslConfigurator sslConfigurator) {
        super(serviceURI, subPath, deserializationConfigClass, null, sslConfigurator);
    }

    public String showCAServiceInformation() {
        URI requestURI;
        try {
            // Copying the URI through normalize() removes "." and ".." segments, and a syntax
            // error surfaces as IllegalArgumentException.
            requestURI = new URI(serviceUri.toString()).normalize();
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("cannot build valid request URI for certification", ex);
        }
        Response result = client.target(requestURI)
                .request()
                .get(Response.class);
        // Any status up to 210 passes and anything above it throws, for example 404 or 500. The
        // body is read only after this check.
        if (result.getStatus() > 210) {
            throw new IllegalStateException("could not contact CA Service");
        }
        String answer = result.readEntity(String.class);
        return answer;
    }

    public BigInteger sendCSR(PKCS10CertificationRequest csr)
            throws WebApplicationException, ResponseProcessingException {
        URI requestURI;
        try {
            // The path is appended as plain text, so "/csrs" follows serviceUri exactly as it is
            // written.
            requestURI = new URI(serviceUri.toString() + "/csrs").normalize();
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("cannot build valid request URI for certification", ex);
        }
        // The CSR is sent as a text/plain body, in the form that RestSecurity.getCSRString
        // produces.
        Entity entity = Entity.entity(RestSecurity.getCSRString(csr), MediaType.TEXT_PLAIN);
        Response result = client.target(requestURI)
                .request()
                .post(entity, Response.class);
        if (result.getStatus() > 210) {
            throw new IllegalStateException("csr not accepted");
        }
        // On success the response body is read as a BigInteger id.
        BigInteger id = result.readEntity(BigInteger.class);
        return id;
    }

    public X509CRL getRevocationList() {
        try {
            // UriBuilder.segment appends revocationList as its own path segment and inserts the
            // separating slash.
            URI requestURI = UriBuilder.fromUri(serviceUri)
                    .segment("revocationList")
                    .build();
            // get(String.class) throws a JAX-RS exception on a non-success status, whereas the
            // Response-based calls check the code themselves.
            String response = client.target(requestURI)
                    .request()
                    .get(String.class);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The body is taken as Base64 text of the encoded CRL and decoded to bytes before the
            // X.509 factory parses it.
            CRL crl = cf.generateCRL(new ByteArrayInputStream(Base64.decode(response)));
            return (X509CRL) crl;
        } catch (CertificateException | CRLException ex) {
            throw new IllegalStateException("could not get CRL", ex);
        }
    }

    public X509Certificate getCertificate(BigInteger id) {
        // A null id throws NullPointerException here, before any request and outside the try
        // block.
        URI requestURI = UriBuilder.fromUri(serviceUri)
                .segment("certificates")
                .segment(id.toString())
                .build();
        try {
            // The wrapper's data must already be an X509Certificate object after deserialization,
            // because no certificate parsing happens here.
            Resource response = client.target(requestURI)
                    .request()
                    .get(Resource.class);
            if (!(response.getData() instanceof X509Certificate)) {
                throw new IllegalArgumentException("received answer is no x509Certificate");
            }
            return (X509Certificate) response.getData();
        } catch (RuntimeException ex) {
            throw new IllegalArgumentException("received answer is no x509Certificate");
        }
    }

    //Admin REST calls
    public void acceptCSRAdmin(BigInteger id) {
        // Null is rejected before the URI is built, because id.toString() would otherwise throw
        // NullPointerException.
        if (id == null) {
            throw new IllegalArgumentException("id may not be null or empty");
        }
        sendCSRHandlingCommand(true, id);
    }

    public void denyCSRAdmin(BigInteger id) {
        if (id == null) {
            throw new IllegalArgumentException("id may not be null or empty");
        }
        sendCSRHandlingCommand(false, id);
    }

    /**
     * The Resource data is cast without a type check to a list of CertificateSigningRequest, so a
     * wrong element type shows up as ClassCastException inside the stream rather than at the cast.
     * Each entry's encoded request is turned back into a BouncyCastle object by
     * RestSecurity.getCSR.
     */
    public List<PKCS10CertificationRequest> getPendingCSRsAdmin() {
        URI requestURI = UriBuilder.fromUri(serviceUri)
                .segment("administration")
                .segment("csrs")
                .build();
        Resource response = client.target(requestURI)
                .request()
                .get(Resource.class);
        List<CertificateSigningRequest> pendingL = (List<CertificateSigningRequest>) response.getData();
        return pendingL.stream()
                .map(pcsr -> RestSecurity.getCSR(pcsr.getCertificateSigningRequest()))
                .collect(Collectors.toList());
    }

    /**
     * Reads administration/csrs and converts each entry in the same way as the pending listing.
     */
    public List<PKCS10CertificationRequest> getCSRsAdmin() {
        URI requestURI = UriBuilder.fromUri(serviceUri)
                .segment("administration")
                .segment("csrs")
                .build();
        Resource response = client.target(requestURI)
                .request()
                .get(Resource.class);
        List<CertificateSigningRequest> reqL = (List<CertificateSigningRequest>) response.getData();
        return reqL.stream()
                .map(pcsr -> RestSecurity.getCSR(pcsr.getCertificateSigningRequest()))
                .collect(Collectors.toList());
    }

    public List<BigInteger> getCertificateIdsAdmin() {
        URI requestURI = UriBuilder.fromUri(serviceUri)
                .segment("administration")
                .segment("certificates")
                .build();
        Resource response = client.target(requestURI)
                .request()
                .get(Resource.class);
        // The ids arrive as strings and each one goes through Long.valueOf, so "42" becomes 42.
        // Non-numeric text, or a value beyond the long range, throws NumberFormatException.
        List<String> certidsStr = (List<String>) response.getData();
        List<BigInteger> certIds = certidsStr.stream()
                .map(str -> BigInteger.valueOf(Long.valueOf(str)))
                .collect(Collectors.toList());
        return certIds;
    }

    public PKCS10CertificationRequest getCSRAdmin(BigInteger id) {
        URI requestURI = UriBuilder.fromUri(serviceUri)
                .segment("administration")
                .segment("csrs")
                .segment(id.toString())
                .build();
        Resource response = client.target(requestURI)
                .request()
                .get(Resource.class);
        // Data of any other type throws ClassCastException before the encoded request is
        // converted.
        CertificateSigningRequest req = (CertificateSigningRequest) response.getData();
        return RestSecurity.getCSR(req.getCertificateSigningRequest());
    }

    /**
     * The id travels both in the path and inside the JSON RevocationRequest body, together with
     * the CRLReason. It must not be null, because the URI needs id.toString().
     */
    public void revokeCertificateAdmin(BigInteger id, CRLReason reason) {
        RevocationRequest revocReq = new RevocationRequest(id, reason);
        URI requestURI = UriBuilder.fromUri(serviceUri)
                .segment("administration")
                .segment("certificates")
                .segment(id.toString())
                .build();
        Entity entity = Entity.entity(revocReq, MediaType.APPLICATION_JSON);
        Response result = client.target(requestURI)
                .request()
                .post(entity, Response.class);
        if (result.getStatus() > 210) {
            throw new IllegalStateException("request failed");
        }
    }

    /**
     * Shared by accept and deny, it posts the text "true" or "false" to administration/csrs/{id},
     * and any status above 210 throws.
     */
    private void sendCSRHandlingCommand(Boolean accept, BigInteger id) {
        URI requestURI = UriBuilder.fromUri(serviceUri)
                .segment("administration")
                .segment("csrs")
                .segment(id.toString())
                .build();
        Entity entity = Entity.entity(accept.toString(), MediaType.TEXT_PLAIN);
        Response result = client.target(requestURI)
                .request()
                .post(entity, Response.class);
        if (result.getStatus() > 210) {
            throw new IllegalStateException("request failed");
        }
    }

    /**
     * Requires a key pair and a service type up front, while the CN check happens inside
     * getPrincipalFromCPs.
     */
    public static PKCS10CertificationRequest createCSR(CertificationParameters parameters) throws Exception {
        if (parameters.getPair() == null) {
            throw new IllegalArgumentException("keypair is null");
        }
        if (parameters.getSvcType() == null) {
            throw new IllegalArgumentException("service type is null");
        }
        //create principal
        X500Principal principal = getPrincipalFromCPs(parameters);
        //add extensions
        ExtensionsGenerator extGen = new ExtensionsGenerator();
        // For email e the text reads "Service Type: <type>, Email: e", and when isNotEmpty is
        // false only the first part remains.
        String subjectDA = "Service Type: " + parameters.svcType.toString();
        if (StringHelper.isNotEmpty(parameters.email)) {
            subjectDA += ", Email: " + parameters.email;
        }
        // The extension is marked critical, and its value is the string's bytes in the platform
        // default charset.
        extGen.addExtension(Extension.subjectDirectoryAttributes, true, subjectDA
                .getBytes());
        PKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(principal, parameters
                .getPair().getPublic());
        // The generated extensions are attached under the PKCS#9 extendedCertificateAttributes
        // identifier.
        p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extendedCertificateAttributes, extGen.generate());
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        ContentSigner signer = csBuilder.build(parameters.getPair().getPrivate());
        PKCS10CertificationRequest csr = p10Builder.build(signer);
        // The built request is encoded and parsed again into a fresh PKCS10CertificationRequest
        // that holds the same bytes.
        return new PKCS10CertificationRequest(csr.getEncoded());
    }

    /**
     * Instance entry point that delegates to the static createCSR.
     */
    public PKCS10CertificationRequest createNewCSR(CertificationParameters parameters) throws Exception {
        return createCSR(parameters);
    }

    public static X500Principal getPrincipalFromCPs(CertificationParameters parameters) {
        // Attributes are appended in the fixed order CN, C, L, O, OU, each followed by ", ".
        // Values are not escaped, so they must not contain commas or other characters that are
        // special in distinguished names.
        StringBuilder defStrB = new StringBuilder();
        if (StringHelper.isNullOrEmpty(parameters.CN)) {
            throw new IllegalArgumentException("CN is null or empty");
        }
        defStrB.append("CN=" + parameters.CN + ", ");
        if (!StringHelper.isNullOrEmpty(parameters.C)) {
            defStrB.append("C=" + parameters.C + ", ");
        }
        if (!StringHelper.isNullOrEmpty(parameters.L)) {
            defStrB.append("L=" + parameters.L + ", ");
        }
        if (!StringHelper.isNullOrEmpty(parameters.O)) {
            defStrB.append("O=" + parameters.O + ", ");
        }
        if (!StringHelper.isNullOrEmpty(parameters.OU)) {
            defStrB.append("OU=" + parameters.OU + ", ");
        }
        // Trimming drops the trailing space and the check drops the last comma. For example,
        // CN=svc and O=Org give "CN=svc, O=Org, ", which becomes "CN=svc, O=Org".
        String str = defStrB.toString().trim();
        if (str.endsWith(",")) {
            str = str.substring(0, str.length() - 1);
        }

        // X500Principal parses the RFC 2253-style string and throws IllegalArgumentException if it
        // is malformed.
        return new X500Principal(str);
    }
}
