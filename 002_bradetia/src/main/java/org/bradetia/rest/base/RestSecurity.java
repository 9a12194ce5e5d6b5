package org.bradetia.rest.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.glassfish.jersey.SslConfigurator;

/**
 * Base of services and clients: key store and trust store of one party, and the key, CSR, certificate and PEM helpers.
 */
public abstract class RestSecurity
{
    private static final Logger log = Logger.getLogger(RestSecurity.class);

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String STORE_TYPE = "PKCS12";
    private static final Duration CERTIFICATE_VALIDITY = Duration.ofDays(365);
    private static final String RANDOM_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** the two stores of a party: its own key entry, and the certificates it trusts */
    public enum StoreType
    {
        KEYSTORE, TRUSTSTORE
    }

    private final RestServiceController.MODE mode;

    private File keyStoreFile;
    private File trustStoreFile;
    private String keyStoreID;
    private String trustStoreID;
    private String keyStorePW;
    private String trustStorePW;

    protected RestSecurity(RestServiceController.MODE mode)
    {
        this.mode = mode;
    }

    public RestServiceController.MODE getMode()
    {
        return mode;
    }

    public File getKeyStoreFile()
    {
        return keyStoreFile;
    }

    public void setKeyStoreFile(File keyStoreFile)
    {
        this.keyStoreFile = keyStoreFile;
    }

    public File getTrustStoreFile()
    {
        return trustStoreFile;
    }

    public void setTrustStoreFile(File trustStoreFile)
    {
        this.trustStoreFile = trustStoreFile;
    }

    public void setKeyStoreID(String keyStoreID)
    {
        this.keyStoreID = keyStoreID;
    }

    public void setTrustStoreID(String trustStoreID)
    {
        this.trustStoreID = trustStoreID;
    }

    public String getKeyStorePW()
    {
        return keyStorePW;
    }

    public void setKeyStorePW(String keyStorePW)
    {
        this.keyStorePW = keyStorePW;
    }

    public String getTrustStorePW()
    {
        return trustStorePW;
    }

    public void setTrustStorePW(String trustStorePW)
    {
        this.trustStorePW = trustStorePW;
    }

    /**
     * the TLS setup for clients talking from this party: none without TLS or without key store
     */
    public SslConfigurator getSslConfigurator()
    {
        if (mode == RestServiceController.MODE.DEBUG_NOAUTH_NOTLS || mode == RestServiceController.MODE.DEBUG_NOTLS
                || keyStoreFile == null || trustStoreFile == null)
        {
            return null;
        }
        return SslConfigurator.newInstance()
                .keyStoreFile(keyStoreFile.getAbsolutePath())
                .keyStorePassword(keyStorePW)
                .keyStoreType(STORE_TYPE)
                .trustStoreFile(trustStoreFile.getAbsolutePath())
                .trustStorePassword(trustStorePW)
                .trustStoreType(STORE_TYPE)
                .securityProtocol("TLSv1.2");
    }

    private File storeFile(StoreType type)
    {
        return type == StoreType.KEYSTORE ? keyStoreFile : trustStoreFile;
    }

    private String storeID(StoreType type)
    {
        return type == StoreType.KEYSTORE ? keyStoreID : trustStoreID;
    }

    private String storePW(StoreType type)
    {
        return type == StoreType.KEYSTORE ? keyStorePW : trustStorePW;
    }

    private char[] storePassword(StoreType type)
    {
        String pw = storePW(type);
        return pw == null ? null : pw.toCharArray();
    }

    /**
     * loads the key store or trust store of this party from its file
     */
    public KeyStore loadStore(StoreType type) throws KeyStoreException
    {
        File file = storeFile(type);
        if (file == null || !file.isFile())
        {
            throw new KeyStoreException("no " + type.name().toLowerCase() + " file: " + file);
        }
        KeyStore store = KeyStore.getInstance(STORE_TYPE);
        try (InputStream in = new FileInputStream(file))
        {
            store.load(in, storePassword(type));
        }
        catch (IOException | GeneralSecurityException ex)
        {
            throw new KeyStoreException("cannot load " + file, ex);
        }
        return store;
    }

    /**
     * the public key of the certificate stored under the store's ID
     */
    public PublicKey getPublicKey(StoreType type) throws KeyStoreException
    {
        Certificate cert = loadStore(type).getCertificate(storeID(type));
        if (cert == null)
        {
            throw new KeyStoreException("no certificate " + storeID(type) + " in " + storeFile(type));
        }
        return cert.getPublicKey();
    }

    /**
     * the private key stored under the store's ID
     */
    public PrivateKey getPrivateKey(StoreType type) throws KeyStoreException
    {
        try
        {
            PrivateKey key = (PrivateKey) loadStore(type).getKey(storeID(type), storePassword(type));
            if (key == null)
            {
                throw new KeyStoreException("no private key " + storeID(type) + " in " + storeFile(type));
            }
            return key;
        }
        catch (GeneralSecurityException | ClassCastException ex)
        {
            throw new KeyStoreException("cannot read private key " + storeID(type), ex);
        }
    }

    /**
     * the private key of this party's key store
     */
    public PrivateKey getPrivateKey()
    {
        try
        {
            return getPrivateKey(StoreType.KEYSTORE);
        }
        catch (KeyStoreException ex)
        {
            throw new IllegalStateException(ex.getMessage(), ex);
        }
    }

    /**
     * the key that signs access tokens: the trusted certificate of the trust store
     */
    public RSAPublicKey getAuthPublicKey() throws KeyStoreException
    {
        return (RSAPublicKey) getPublicKey(StoreType.TRUSTSTORE);
    }

    /**
     * stores a certificate received for this party: in the key store it replaces the chain of the own key
     * (if it certifies that key), in the trust store it becomes the trusted certificate
     * @return false if the certificate does not belong to the own key
     */
    public boolean saveReceivedCertificate(X509Certificate cert, StoreType type) throws KeyStoreException
    {
        KeyStore store = loadStore(type);
        String alias = storeID(type);
        if (type == StoreType.KEYSTORE)
        {
            Certificate current = store.getCertificate(alias);
            if (current == null || !current.getPublicKey().equals(cert.getPublicKey()))
            {
                log.warn("received certificate does not match key " + alias);
                return false;
            }
            store.setKeyEntry(alias, getPrivateKey(type), storePassword(type), new Certificate[] { cert });
        }
        else
        {
            store.setCertificateEntry(alias, cert);
        }
        try
        {
            saveKeyStore(storeFile(type), store, storePW(type));
        }
        catch (IOException | GeneralSecurityException ex)
        {
            throw new KeyStoreException("cannot save " + storeFile(type), ex);
        }
        return true;
    }

    /**
     * writes a key store to a file, protected by the password
     */
    public static void saveKeyStore(File file, KeyStore store, String password) throws IOException, GeneralSecurityException
    {
        if (file.getAbsoluteFile().getParentFile() != null)
        {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file))
        {
            store.store(out, password == null ? null : password.toCharArray());
        }
    }

    /**
     * a new 2048 bit RSA key pair
     */
    public static KeyPair generateKeyPair() throws NoSuchAlgorithmException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, RANDOM);
        return generator.generateKeyPair();
    }

    /**
     * a random string of letters and digits (without look-alikes such as 0/O, 1/l)
     */
    public static String generateRandomString(int length)
    {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            sb.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
        }
        return sb.toString();
    }

    /**
     * a certificate for the public key, signed with the private key
     * @param subject the subject (null: a name made from the key's hash)
     * @param issuer the issuer (null: the subject, i.e. self-issued)
     */
    public static X509Certificate createCertificate(PublicKey publicKey, PrivateKey signingKey, X500Name subject, X500Name issuer)
            throws OperatorCreationException, CertificateException
    {
        X500Name subjectName = subject != null ? subject
                : new X500Name("CN=" + Integer.toHexString(publicKey.hashCode()));
        Instant now = Instant.now();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                issuer != null ? issuer : subjectName,
                BigInteger.valueOf(now.toEpochMilli()),
                Date.from(now),
                Date.from(now.plus(CERTIFICATE_VALIDITY)),
                subjectName,
                publicKey);
        return signCertificate(builder, signingKey);
    }

    /**
     * signs a prepared certificate with the private key
     */
    public static X509Certificate signCertificate(X509v3CertificateBuilder builder, PrivateKey signingKey)
            throws OperatorCreationException, CertificateException
    {
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(signingKey));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /**
     * parses a PEM encoded certificate signing request
     */
    public static PKCS10CertificationRequest getCSR(String pem)
    {
        Object object = readPEMObject(pem);
        if (!(object instanceof PKCS10CertificationRequest))
        {
            throw new IllegalArgumentException("no certificate signing request in PEM text");
        }
        return (PKCS10CertificationRequest) object;
    }

    /**
     * the PEM text of a certificate signing request
     */
    public static String getCSRString(PKCS10CertificationRequest csr)
    {
        return toPEM(csr);
    }

    /**
     * the PEM text ("PUBLIC KEY") of a public key
     */
    public static String getPublicKeyPEMString(PublicKey publicKey)
    {
        return toPEM(publicKey);
    }

    /**
     * the private key as encrypted PKCS#8 PEM text (AES-256-CBC, key derived from the password)
     */
    public static String getPrivateKeyEncryptedPEMString(PrivateKey privateKey, String password)
    {
        try
        {
            JceOpenSSLPKCS8EncryptorBuilder encryptor = new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC);
            encryptor.setProvider(BC);
            encryptor.setRandom(RANDOM);
            encryptor.setPassword(password.toCharArray());
            return toPEM(new JcaPKCS8Generator(privateKey, encryptor.build()));
        }
        catch (OperatorCreationException | IOException ex)
        {
            throw new IllegalStateException("cannot encrypt private key", ex);
        }
    }

    /**
     * the public key in PEM text: a "PUBLIC KEY", or the public half of a key pair
     * (an encrypted key pair is opened with the first of the passwords that fits)
     */
    public static PublicKey getPublicKeyFromPEMString(String pem, String[] passwords)
    {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(new StringReader(pem)))
        {
            for (Object object = parser.readObject(); object != null; object = parser.readObject())
            {
                if (object instanceof SubjectPublicKeyInfo)
                {
                    return converter.getPublicKey((SubjectPublicKeyInfo) object);
                }
                if (object instanceof PEMKeyPair)
                {
                    return converter.getKeyPair((PEMKeyPair) object).getPublic();
                }
                if (object instanceof PEMEncryptedKeyPair)
                {
                    for (String password : passwords == null ? new String[0] : passwords)
                    {
                        try
                        {
                            PEMKeyPair pair = ((PEMEncryptedKeyPair) object)
                                    .decryptKeyPair(new JcePEMDecryptorProviderBuilder().setProvider(BC).build(password.toCharArray()));
                            return converter.getKeyPair(pair).getPublic();
                        }
                        catch (IOException ex)
                        {
                            log.debug("password does not open the key pair", ex);
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException("cannot read PEM text", ex);
        }
        throw new IllegalArgumentException("no public key in PEM text");
    }

    private static Object readPEMObject(String pem)
    {
        try (PEMParser parser = new PEMParser(new StringReader(pem)))
        {
            return parser.readObject();
        }
        catch (IOException ex)
        {
            throw new IllegalArgumentException("cannot read PEM text", ex);
        }
    }

    private static String toPEM(Object object)
    {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out))
        {
            writer.writeObject(object);
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException("cannot write PEM text", ex);
        }
        return out.toString();
    }
}
