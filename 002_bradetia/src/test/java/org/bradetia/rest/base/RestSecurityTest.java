package org.bradetia.rest.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bradetia.rest.client.ca.CASvcClient;
import org.bradetia.rest.service.AbstractService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Key pair -> CSR -> certificate signed by a CA -> PEM and key store round trips. */
class RestSecurityTest
{
    private static KeyPair caKeys;
    private static KeyPair serviceKeys;
    private static X509Certificate caCert;

    @BeforeAll
    static void createKeys() throws Exception
    {
        caKeys = RestSecurity.generateKeyPair();
        serviceKeys = RestSecurity.generateKeyPair();
        caCert = RestSecurity.createCertificate(caKeys.getPublic(), caKeys.getPrivate(), new X500Name("CN=TestCA"), null);
    }

    private static PKCS10CertificationRequest csr() throws Exception
    {
        return CASvcClient.createCSR(new CASvcClient.CertificationParameters("data.example.org",
                AbstractService.SERVICE_TYPE.DATA, serviceKeys, "admin@example.org"));
    }

    private static X509Certificate signedByCA(PKCS10CertificationRequest csr) throws Exception
    {
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(caCert.getSubjectX500Principal().getName()),
                BigInteger.ONE, new Date(), Date.from(Instant.now().plusSeconds(3600)),
                csr.getSubject(), csr.getSubjectPublicKeyInfo());
        return RestSecurity.signCertificate(builder, caKeys.getPrivate());
    }

    @Test
    void selfIssuedCertificateVerifiesWithItsOwnKey() throws Exception
    {
        caCert.verify(caKeys.getPublic());
        assertEquals(caCert.getSubjectX500Principal(), caCert.getIssuerX500Principal());
        assertEquals("CN=TestCA", caCert.getSubjectX500Principal().getName());
    }

    @Test
    void csrSurvivesPEMAndIsSignedByTheCA() throws Exception
    {
        PKCS10CertificationRequest csr = csr();
        String pem = RestSecurity.getCSRString(csr);
        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
        PKCS10CertificationRequest parsed = RestSecurity.getCSR(pem);
        assertArrayEquals(csr.getEncoded(), parsed.getEncoded());

        X509Certificate cert = signedByCA(parsed);
        cert.verify(caKeys.getPublic());
        assertEquals(serviceKeys.getPublic(), cert.getPublicKey());
        assertEquals("CN=data.example.org", cert.getSubjectX500Principal().getName());
        assertEquals(caCert.getSubjectX500Principal(), cert.getIssuerX500Principal());
    }

    @Test
    void publicKeyPEMRoundTripAlsoFromEncryptedKeyFile() throws Exception
    {
        String publicPem = RestSecurity.getPublicKeyPEMString(serviceKeys.getPublic());
        assertEquals(serviceKeys.getPublic(), RestSecurity.getPublicKeyFromPEMString(publicPem, null));

        String password = RestSecurity.generateRandomString(8);
        assertEquals(8, password.length());
        String encrypted = RestSecurity.getPrivateKeyEncryptedPEMString(serviceKeys.getPrivate(), password);
        assertTrue(encrypted.startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"));
        try (PEMParser parser = new PEMParser(new StringReader(encrypted)))
        {
            PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) parser.readObject()).decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(password.toCharArray()));
            assertArrayEquals(serviceKeys.getPrivate().getEncoded(), info.getEncoded());
        }
        assertEquals(serviceKeys.getPublic(),
                RestSecurity.getPublicKeyFromPEMString(encrypted + "\n" + publicPem, new String[] { password }));
    }

    @Test
    void textWithoutTheExpectedObjectIsRefused()
    {
        String publicPem = RestSecurity.getPublicKeyPEMString(serviceKeys.getPublic());
        assertThrows(IllegalArgumentException.class, () -> RestSecurity.getCSR(publicPem));
        assertThrows(IllegalArgumentException.class, () -> RestSecurity.getPublicKeyFromPEMString("no PEM here", null));
    }

    @Test
    void keyStoreTakesOnlyACertificateForItsOwnKey(@TempDir Path dir) throws Exception
    {
        File ksFile = new File(dir.toFile(), "svc_ks.p12");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        X509Certificate selfIssued = RestSecurity.createCertificate(serviceKeys.getPublic(), serviceKeys.getPrivate(), null, null);
        ks.setKeyEntry("private", serviceKeys.getPrivate(), "pw".toCharArray(), new Certificate[] { selfIssued });
        RestSecurity.saveKeyStore(ksFile, ks, "pw");

        RestSecurity party = new RestSecurity(RestServiceController.MODE.DEBUG_NOAUTH_NOTLS) { };
        party.setKeyStoreFile(ksFile);
        party.setKeyStoreID("private");
        party.setKeyStorePW("pw");
        assertEquals(serviceKeys.getPublic(), party.getPublicKey(RestSecurity.StoreType.KEYSTORE));
        assertEquals(serviceKeys.getPrivate(), party.getPrivateKey());

        assertFalse(party.saveReceivedCertificate(caCert, RestSecurity.StoreType.KEYSTORE));
        X509Certificate signed = signedByCA(csr());
        assertTrue(party.saveReceivedCertificate(signed, RestSecurity.StoreType.KEYSTORE));
        KeyStore reloaded = party.loadStore(RestSecurity.StoreType.KEYSTORE);
        assertEquals(signed, reloaded.getCertificate("private"));
    }
}
