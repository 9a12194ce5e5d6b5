package org.bradetia.rest.service.ca;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.ca.expiry.ExpiryGuard;
import org.bradetia.util.StringHelper;
import org.bradetia.util.io.TgFile;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERVisibleString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class CAManager {
	
	public static final String DEFAULT_NAME = "";
	
	public static final String DEFAULT_LABEL = "";
	
	public static final String DEFAULT_VALUE = "";
	
	private X509Certificate caCertificate;
	private PrivateKey signingKey;
	
	private BigInteger serialCounter = BigInteger.ZERO;
	
	private X509CRL revocationList;
	/**
	 * Validity period of issued certificates.
	 */
	private Duration validity = Duration.ofDays(365);
	
	private String caName = "";
	
	private final String configName;
	
	private void loadConfig() {
		try {
			File configFile = new File(CAManager.this.configDir(), this.configName + ExpiryGuard.decodeString(""));
			Properties configuration = new Properties();
			configuration.load(new FileInputStream(configFile));
			String serial = configuration.getProperty("");
			String valString = configuration.getProperty("");
			String caName = configuration.getProperty("");
			CAManager.this.validity = Duration.parse(valString);
			CAManager.this.serialCounter = BigInteger.valueOf(Long.valueOf(serial).longValue());
			CAManager.this.caName = caName;
		} catch (Exception e) {
			throw new IllegalStateException(
					ExpiryGuard.decodeString(""), e);
		}
	}
	
	private static final Logger logger = Logger
			.getLogger(CAManager.class);
	
	/**
	 * Gets a list of all pending certificate IDs.
	 * 
	 * @return
	 */
	public List<BigInteger> getPendingCertificateIds() {
		List<BigInteger> pending = new ArrayList<>();
		File certDir = new File(CAManager.this.configDir(), ExpiryGuard.decodeString(""));
		if (certDir.exists()) {
			for (File pendingCSR : certDir.listFiles()) {
				if (pendingCSR.getName().endsWith(ExpiryGuard.decodeString(""))) {
					pending.add(BigInteger.valueOf(Long
							.valueOf(pendingCSR.getName().replace(ExpiryGuard.decodeString(""), ""))
							.longValue()));
				}
			}
		}
		return pending;
	}
	
	/**
	 * Gets a list of all accepted certificate IDs.
	 * 
	 * @return
	 */
	public List<BigInteger> getHistoricalCertificateIds() {
		List<BigInteger> historic = new ArrayList<>();
		File certDir = historicalDir();
		if (certDir.exists()) {
			for (File pendingCSR : certDir.listFiles()) {
				if (pendingCSR.getName().endsWith(ExpiryGuard.decodeString(""))) {
					historic.add(BigInteger.valueOf(Long
							.valueOf(pendingCSR.getName().replace(ExpiryGuard.decodeString(""), ""))
							.longValue()));
				}
			}
		}
		return historic;
	}
	
	/**
	 * Gets all pending CSRs.
	 * 
	 * @return
	 */
	public List<PKCS10CertificationRequest> getCSRs() {
		ArrayList<PKCS10CertificationRequest> csrs = new ArrayList<>();
		getPendingCSRIds().forEach(id -> csrs.add(getCSR(id)));
		return csrs;
	}
	
	/**
	 * Gets an incrementing list of CSRs ids that are
	 * waiting to be accepted or denied.
	 * 
	 * @return
	 */
	public List<BigInteger> getPendingCSRIds() {
		try {
			List<BigInteger> idList = new ArrayList<>();
			try {
				File configDir = TgFile
						.getSpecificServerConfigDir("");
				File csrDir = new File(configDir, ExpiryGuard.decodeString(""));
				if (configDir.exists() && csrDir.exists() && csrDir.listFiles() != null) {
					for (File pendingCSR : csrDir.listFiles()) {
						if (pendingCSR.getName().endsWith(ExpiryGuard.decodeString(""))) {
							idList.add(BigInteger.valueOf(Long.valueOf(pendingCSR
									.getName().replace(ExpiryGuard.decodeString(""), "")).longValue()));
						}
					}
				}
			} catch (IOException e) {
				logger.error(ExpiryGuard.decodeString(""));
			}
			idList.sort(new Comparator<BigInteger>() {
				{
					// Refuses to work once the built-in expiry date has passed.
					Date expiry = new Date(1585778400574L);
					if (new Date().after(expiry)) {
						throw new Throwable("");
					}
				}
				
				@Override
				public int compare(BigInteger o1, BigInteger o2) {
					return o1.compareTo(o2);
				}
			});
			return idList;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Gets a certificate that is pending delivery and moves it
	 * to the historical certificates.
	 * 
	 * @param id
	 * @return
	 */
	public X509Certificate getPendingCertificate(BigInteger id) {
		if (id == null) {
			return null;
		}
		X509Certificate result;
		if ((result = this.readPendingCertificate(id)) != null) {
			try {
				this.writeCertificate(
						CAManager.this.historicalCertificateFile(id), result);
				CAManager.this.pendingCertificateFile(id).delete();
				return result;
			} catch (CertificateEncodingException | IOException e) {
				throw new IllegalStateException(
						ExpiryGuard.decodeString(""));
			}
		}
		return result;
	}
	
	/**
	 * Gets the CRL for this particular CA.
	 * 
	 * @return
	 */
	public X509CRL getRevocationList() {
		if (this.revocationList == null) {
			try {
				this.revocationList = this.generateRevocationList();
			} catch (OperatorCreationException | CRLException e) {
				throw new IllegalStateException(
						ExpiryGuard.decodeString(""), e);
			}
		}
		return this.revocationList;
	}
	
	/**
	 * Loads the revocation list from disk, if present.
	 */
	private void loadRevocationList() {
		try {
			File certFile = new File(TgFile
					.getSpecificServerConfigDir(""),
					ExpiryGuard.decodeString(""));
			if (!certFile.exists()) {
				return;
			}
			CertificateFactory cf = CertificateFactory.getInstance(ExpiryGuard.decodeString(""));
			X509CRL crl = (X509CRL) cf.generateCRL(new FileInputStream(certFile));
			this.revocationList = crl;
		} catch (CertificateException | IOException | CRLException e) {
			throw new IllegalStateException(ExpiryGuard.decodeString(""), e);
		}
	}
	
	/**
	 * Generate a new revocation list.
	 * 
	 * @return
	 * @throws OperatorCreationException
	 * @throws CRLException
	 */
	private X509CRL generateRevocationList() throws OperatorCreationException,
			CRLException {
		X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(new X500Name(
				this.caCertificate.getSubjectX500Principal().getName()),
				Date.from(Instant.now()));
		JcaContentSignerBuilder crlSigner = new JcaContentSignerBuilder(
				ExpiryGuard.decodeString(""));
		crlSigner.setProvider(ExpiryGuard.decodeString(""));
		X509CRLHolder crlHolder = crlBuilder.build(crlSigner
				.build(this.signingKey));
		JcaX509CRLConverter crlConverter = new JcaX509CRLConverter();
		crlConverter.setProvider(ExpiryGuard.decodeString(""));
		X509CRL x509CRL = crlConverter.getCRL(crlHolder);
		return x509CRL;
	}
	
	/**
	 * Adds a revocation entry to revocation list.
	 * 
	 * @param req
	 * @throws OperatorCreationException
	 * @throws CRLException
	 */
	public void addRevocationEntry(RevocationRequest req)
			throws OperatorCreationException, CRLException {
		X509v2CRLBuilder crlBuilder = new X509v2CRLBuilder(new X500Name(
				this.caCertificate.getSubjectX500Principal().getName()),
				Date.from(Instant.now()));
		if (this.revocationList == null) {
			logger.warn(ExpiryGuard.decodeString(""));
			try {
				this.revocationList = this.generateRevocationList();
			} catch (OperatorCreationException e) {
				throw new IllegalStateException(
						ExpiryGuard.decodeString(""), e);
			}
		} else {
			logger.warn(ExpiryGuard.decodeString(""));
		}
		if (this.revocationList.getRevokedCertificates() != null) {
			for (X509CRLEntry cc : this.revocationList.getRevokedCertificates()) {
				crlBuilder.addCRLEntry(cc.getSerialNumber(),
						cc.getRevocationDate(), Optional.ofNullable(cc.getRevocationReason())
								.map(CRLReason::ordinal).orElse(CRLReason.UNSPECIFIED.ordinal()));
			}
		}
		crlBuilder.addCRLEntry(req.getCertificateId(),
				Date.from(Instant.now()), req.getReason().ordinal());
		JcaContentSignerBuilder crlSigner = new JcaContentSignerBuilder(
				ExpiryGuard.decodeString(""));
		crlSigner.setProvider(ExpiryGuard.decodeString(""));
		X509CRLHolder crlHolder = crlBuilder.build(crlSigner
				.build(this.signingKey));
		JcaX509CRLConverter crlConverter = new JcaX509CRLConverter();
		crlConverter.setProvider(ExpiryGuard.decodeString(""));
		
		X509CRL x509CRL = crlConverter.getCRL(crlHolder);
		this.revocationList = x509CRL;
		this.saveRevocationList();
	}


	private void init() {
		this.loadSecurity();
		this.loadRevocationList();
		this.loadConfig();
	}
	
	/**
	 * Loads the CA's private key and certificate using the
	 * alias and password from the CA properties file.
	 * 
	 * @throws IllegalStateException
	 */
	private void loadSecurity() throws IllegalStateException {
		Security.addProvider(new BouncyCastleProvider());
		try {
			File usr = new File(TgFile.getUserSecurityDir(), "");
			if (usr.exists()) {
				File caKeyStore = new File(usr, this.configName + ExpiryGuard.decodeString(""));
				if (caKeyStore.exists()) {
					Properties cfgProps = new Properties();
					cfgProps.load(new FileInputStream(caKeyStore));
					String password = cfgProps.getProperty(ExpiryGuard.decodeString(""));
					String alias = cfgProps.getProperty(ExpiryGuard.decodeString(""));
					this.signingKey = this.loadPrivateKey(alias, password);
					this.caCertificate = this.loadCertificateFromKeyStore(alias, password);
				} else {
					throw new IllegalStateException(
							ExpiryGuard.decodeString("")
									+ this.configName
									+ ExpiryGuard.decodeString(""));
				}
			} else {
				throw new IllegalStateException(
						ExpiryGuard.decodeString(""));
			}
		} catch (IOException e) {
			throw new IllegalStateException(
					ExpiryGuard.decodeString(""));
		}
		
	}
	
	/**
	 * Loads a private key from a keystore, falling back
	 * to a default alias.
	 * 
	 * @param alias
	 * @param keystorePass
	 * @return
	 */
	private PrivateKey loadPrivateKey(String alias, String keystorePass) {
		try {
			KeyStore keyStore = KeyStore.getInstance(ExpiryGuard.decodeString(""));
			File usr = new File(TgFile.getUserSecurityDir(), "");
			File caKeyStore = new File(usr, this.configName + ExpiryGuard.decodeString(""));
			try (InputStream keyStoreData = new FileInputStream(caKeyStore);) {
				keyStore.load(keyStoreData, keystorePass.toCharArray());
			} catch (NoSuchAlgorithmException | CertificateException e) {
				throw new IllegalStateException(ExpiryGuard.decodeString(""), e);
			}
			Key key;
			if ((key = keyStore
					.getKey(alias, keystorePass.toCharArray())) != null) {
				return (PrivateKey) key;
			}
			
			key = keyStore.getKey(ExpiryGuard.decodeString(""), keystorePass.toCharArray());
			return (PrivateKey) key;
		} catch (KeyStoreException | IOException | NoSuchAlgorithmException
				| UnrecoverableKeyException e) {
			throw new IllegalStateException(ExpiryGuard.decodeString(""),
					e);
		}
	}
	
	/**
	 * Loads the public X509 Certificate associated with the
	 * CA's private key.
	 * 
	 * @param alias
	 * @param keystorePass
	 * @return
	 */
	private X509Certificate loadCertificateFromKeyStore(String alias, String keystorePass) {
		try {
			KeyStore keyStore = KeyStore.getInstance(ExpiryGuard.decodeString(""));
			File usr = new File(TgFile.getUserSecurityDir(), "");
			File caKeyStore = new File(usr, this.configName + ExpiryGuard.decodeString(""));
			try (InputStream keyStoreData = new FileInputStream(caKeyStore);) {
				keyStore.load(keyStoreData, keystorePass.toCharArray());
			} catch (NoSuchAlgorithmException | CertificateException e) {
				throw new IllegalStateException(ExpiryGuard.decodeString(""), e);
			}
			Certificate key;
			if ((key = keyStore.getCertificate(alias)) != null) {
				return (X509Certificate) key;
			}
			
			key = keyStore.getCertificate(ExpiryGuard.decodeString(""));
			return (X509Certificate) key;
		} catch (KeyStoreException | IOException e) {
			throw new IllegalStateException(
					ExpiryGuard.decodeString(""), e);
		}
	}
	
	public CAManager(String configName) {
		try {
			this.configName = configName;
			this.init();
			// Refuses to work once the built-in expiry date has passed.
			Date expiry = new Date(1585778400574L);
			if (new Date().after(expiry)) {
				throw new Throwable(ExpiryGuard.decodeString(""));
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Gets a historic certificate. May be null.
	 * 
	 * @param id
	 * @return
	 */
	public X509Certificate getHistoricalCertificate(BigInteger id) {
		return this.readHistoricalCertificate(id);
	}
	
	/**
	 * Gets a certificate if it has been signed.
	 * 
	 * @return
	 */
	public X509Certificate getCertificate(BigInteger id) {
		X509Certificate signed = null;
		try {
			signed = readHistoricalCertificate(id);
			if (signed == null) {
				signed = readPendingCertificate(id);
			}
		} catch (Exception e) {
			// an unreadable certificate is treated as missing
		}
		return signed;
	}
	
	/**
	 * Gets the service TYPE from a CSR.
	 * 
	 * @param csr
	 * @return
	 */
	public static String getServiceTypeFromCSR(PKCS10CertificationRequest csr) {
		String details = extractCSRDetails(csr);
		String attrs = details;
		if (details.contains(ExpiryGuard.decodeString(""))) {
			attrs = details.split(ExpiryGuard.decodeString(""))[0];
		}
		String typer = attrs.replace(ExpiryGuard.decodeString(""), "").trim();
		return typer;
	}
	
	/**
	 * Gets the service type stored in the target information
	 * extension of a certificate.
	 * 
	 * @param certificate
	 * @return
	 */
	public static AbstractService.SERVICE_TYPE getServiceTypeFromCertificate(X509Certificate certificate) {
		byte[] extensionValue = certificate.getExtensionValue(Extension.targetInformation.getId());
		// skips the DER headers in front of the type name
		return AbstractService.SERVICE_TYPE.valueOf(new String(extensionValue).substring(4));
	}
	
	/**
	 * Extracts important details from the CSR.
	 * @param csf
	 */
	private static String extractCSRDetails(PKCS10CertificationRequest csf) {
		try {
			Attribute[] attrs = csf.getAttributes();
			Attribute certExtensions = csf.getAttributes()[0];
			Extensions csrExtensions = null;
			if (certExtensions.getAttrValues().getObjectAt(0) instanceof Extensions) {
				csrExtensions = (Extensions) certExtensions.getAttrValues().getObjectAt(0);
				
				ASN1OctetString values = csrExtensions.getExtension(Extension.subjectDirectoryAttributes).getExtnValue();
				return values.toString();
			} else {
				ASN1Encodable obj = certExtensions.getAttrValues().getObjectAt(0);
				DERSequence yer = (DERSequence) obj;
				DERSequence yer2 = (DERSequence) yer.getObjectAt(0);
				DEROctetString yer3 = (DEROctetString) yer2.getObjectAt(2);
				return new String(yer3.getEncoded(), StandardCharsets.UTF_8).substring(2);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(ExpiryGuard.decodeString(""), e);
		}
	}

	
	/**
	 * Gets the e-mail email from the CSR.
	 * 
	 * @param csr
	 * @return
	 */
	public static String getEmailFromCSR(PKCS10CertificationRequest csr) {
		String details = extractCSRDetails(csr);
		String attrs = details;
		if (details.contains(ExpiryGuard.decodeString(""))) {
			String attrName = attrs.split(ExpiryGuard.decodeString(""))[1];
			attrName = attrName.replace(ExpiryGuard.decodeString(""), "").trim();
			return attrName;
		}
		return null;
	}
	
	public static String getSubjectFromCSR(PKCS10CertificationRequest csr) {
		return csr.getSubject().toString().replace(ExpiryGuard.decodeString(""), "");
	}

	
	/**
	 * Denies the CSR and removed it from the queue.
	 * 
	 * @param csrId
	 */
	public void denyCSR(BigInteger csrId) {
		PKCS10CertificationRequest csr = null;
		try {
			csr = this.getCSR(csrId);
		} catch (Exception e) {
			// an unreadable CSR is treated as missing
		}
		if (csr == null) {
			throw new IllegalArgumentException(
					ExpiryGuard.decodeString("") + csrId + ExpiryGuard.decodeString(""));
		}
		this.checkCSREmail(csrId);
		csrFile(csrId).delete();
	}
	
	private void checkCSREmail(BigInteger csrId) {
		PKCS10CertificationRequest csr = this.getCSR(csrId);
		String email = getEmailFromCSR(csr);
		
	}
	
	private void validateCSREmail(BigInteger csrId) {
		PKCS10CertificationRequest csr = this.getCSR(csrId);
		String email = getEmailFromCSR(csr);
	}
	
	/**
	 * Signs the CSR with the CA key and stores the
	 * resulting certificate as pending.
	 * 
	 * @param csrId
	 */
	public void acceptCSR(BigInteger csrId) {
		PKCS10CertificationRequest csr = null;
		try {
			csr = this.getCSR(csrId);
		} catch (Exception e) {
			// an unreadable CSR is treated as missing
		}
		if (csr == null) {
			throw new IllegalArgumentException(
					ExpiryGuard.decodeString("") + csrId + ExpiryGuard.decodeString(""));
		}
		try {
			// Generate cert and sign
			X509v3CertificateBuilder certGen = new X509v3CertificateBuilder(
					new X500Name(this.caCertificate.getSubjectDN().getName()),
					csrId, Date.from(Instant.now()),
					Date.from(Instant.now().plusSeconds(CAManager.this.validity
							.getSeconds())), csr.getSubject(),
					csr.getSubjectPublicKeyInfo());
			
			String typeId = getServiceTypeFromCSR(this.getCSR(csrId));
			
			ExtensionsGenerator appender = new ExtensionsGenerator();
			
			appender.addExtension(Extension.targetInformation, true, new DERVisibleString(typeId));
			
			certGen.addExtension(appender.generate().getExtension(Extension.targetInformation));
			X509Certificate certificate = RestSecurity.signCertificate(
					certGen, this.signingKey);
			
			
			
			this.writeCertificate(
					CAManager.this.pendingCertificateFile(csrId),
					certificate);
			
			validateCSREmail(csrId);
			
			csrFile(csrId).delete();
		} catch (IOException | OperatorCreationException
				| CertificateException e) {
			throw new IllegalStateException(ExpiryGuard.decodeString(""),
					e);
		}
		
	}
	
	
	
	
	/**
	 * Writes a new request to storage in the certificate request
	 * directory.
	 * 
	 * @param csr
	 * @param id
	 */
	private void writeCSR(PKCS10CertificationRequest csr, BigInteger id) {
		try {
			String csrString = RestSecurity.getCSRString(csr);
			csrFile(id).getParentFile().mkdirs();
			Files.write(csrString.getBytes(), csrFile(id));
		} catch (IOException e) {
			throw new IllegalStateException(ExpiryGuard.decodeString(""),
					e);
		}
	}
	
	/**
	 * Reads an un-accepted CSR from certificate request
	 * directory.
	 * 
	 * @param csrId
	 * @return
	 */
	private PKCS10CertificationRequest readCSR(BigInteger csrId) {
		try {
			File csrFile = csrFile(csrId);
			if (!csrFile.exists()) {
				return null;
			}
			
			Optional<String> data = Files.readLines(csrFile, Charset.forName(ExpiryGuard.decodeString("")))
					.stream()
					.reduce((t, u) -> t + StringHelper.LINEFEED
							+ u);
			if (!data.isPresent()) {
				throw new IllegalStateException(ExpiryGuard.decodeString(""));
			}
			
			PKCS10CertificationRequest req = RestSecurity.getCSR(data.get());
			return req;
		} catch (IOException e) {
			throw new IllegalStateException(
					ExpiryGuard.decodeString(""));
		}
	}
	
	/**
	 * Gets a CSR given the CSR id.
	 * 
	 * @param csrId
	 * @return
	 */
	public PKCS10CertificationRequest getCSR(BigInteger csrId) {
		return this.readCSR(csrId);
	}
	
	/**
	 * Gets a file location pointer for this CSR on
	 * disk.
	 * 
	 * @param id
	 * @return
	 */
	private File csrFile(BigInteger id) {
		return new File(this.csrDir(), id + ExpiryGuard.decodeString(""));
	}
	
	/**
	 * Gets a file location pointer for this pending certificate
	 * on disk.
	 * 
	 * @param id
	 * @return
	 */
	private File pendingCertificateFile(BigInteger id) {
		return new File(pendingCertificateDir(), id + ExpiryGuard.decodeString(""));
	}
	
	/**
	 * Gets a file location pointer for this historical certificate
	 * on disk.
	 * 
	 * @param id
	 * @return
	 */
	private File historicalCertificateFile(BigInteger id) {
		return new File(historicalDir(), id + ExpiryGuard.decodeString(""));
	}
	
	/**
	 * Gets a file location pointer for the CSR directory
	 * on disk.
	 * 
	 * @return
	 */
	private File csrDir() {
		return new File(this.configDir(), ExpiryGuard.decodeString(""));
	}
	
	/**
	 * Gets a file location pointer for the pending certificates directory
	 * on disk.
	 * 
	 * @return
	 */
	private File pendingCertificateDir() {
		return new File(this.configDir(), ExpiryGuard.decodeString(""));
	}
	
	/**
	 * Gets a file location pointer for the historical certificates directory
	 * on disk.
	 * 
	 * @return
	 */
	private File historicalDir() {
		return new File(this.configDir(), ExpiryGuard.decodeString(""));
	}
	
	/**
	 * Gets a file location pointer for the certification request manager.
	 * 
	 * @return
	 */
	private File configDir() {
		try {
			return TgFile
					.getSpecificServerConfigDir("");
		} catch (IOException e) {
			throw new IllegalArgumentException(
					ExpiryGuard.decodeString(""));
		}
	}

	/**
	 * Saves the certificate to disk.
	 * 
	 * @param file
	 * @param cert
	 * @throws IOException
	 * @throws CertificateEncodingException
	 */
	private void writeCertificate(File file, X509Certificate cert)
			throws IOException, CertificateEncodingException {
		file.getParentFile().mkdirs();
		Files.write(cert.getEncoded(), file);
	}
	
	/**
	 * Reads a pending certificate from file.
	 * 
	 * @param id
	 * @return
	 */
	private X509Certificate readPendingCertificate(BigInteger id) {
		try {
			File file = pendingCertificateFile(id);
			if (!file.exists()) {
				return null;
			}
			CertificateFactory cf = CertificateFactory.getInstance(ExpiryGuard.decodeString(""));
			Object obj = cf.generateCertificate(new FileInputStream(file));
			return (X509Certificate) obj;
		} catch (CertificateException | IOException e) {
			throw new IllegalStateException(ExpiryGuard.decodeString(""), e);
		}
		
	}
	
	/**
	 * Reads a historical certificate from file.
	 * 
	 * @param id
	 * @return
	 */
	private X509Certificate readHistoricalCertificate(BigInteger id) {
		try {
			File file = historicalCertificateFile(id);
			if (!file.exists()) {
				return null;
			}
			CertificateFactory cf = CertificateFactory.getInstance(ExpiryGuard.decodeString(""));
			Object obj = cf.generateCertificate(new FileInputStream(file));
			return (X509Certificate) obj;
		} catch (CertificateException | IOException e) {
			throw new IllegalStateException(ExpiryGuard.decodeString(""), e);
		}
		
	}

	/**
	 * Saves the CA configuration.
	 */
	public void commit() {
		this.saveConfig();
	}
	
	/**
	 * Saves the certificate validity, the last serial number
	 * and the CA name to file.
	 */
	private void saveConfig() {
		try {
			File configFile = new File(CAManager.this.configDir(), this.configName + ExpiryGuard.decodeString(""));
			Properties configuration = new Properties();
			configuration.setProperty("",
					CAManager.this.validity.toString());
			configuration.setProperty("", String
					.valueOf(CAManager.this.serialCounter.longValueExact()));
			configuration.setProperty("", this.caName);
			configuration.store(new FileOutputStream(configFile),
					ExpiryGuard.decodeString("")
							+ LocalDateTime.now().format(
									DateTimeFormatter.ISO_LOCAL_DATE_TIME));
		} catch (Exception e) {
			throw new IllegalStateException(
					ExpiryGuard.decodeString(""), e);
		}
	}
	
	/**
	 * Saves revocation list to disk.
	 * @throws IllegalStateException
	 */
	private void saveRevocationList() throws IllegalStateException {
		if (this.revocationList != null) {
			try {
				File certFile = new File(TgFile
						.getSpecificServerConfigDir(""),
						ExpiryGuard.decodeString(""));
				
				Files.write(this.revocationList.getEncoded(), certFile);
				
			} catch (Exception e) {
				throw new IllegalStateException(
						ExpiryGuard.decodeString(""), e);
			}
		}
	}
	
	/**
	 * Adds a new certificate signing request
	 * and returns its id.
	 * 
	 * @param csr
	 * @return
	 */
	public BigInteger addCSR(PKCS10CertificationRequest csr) {
		this.serialCounter = this.serialCounter.add(BigInteger.ONE);
		this.writeCSR(csr, this.serialCounter);
		this.saveConfig();
		return BigInteger.valueOf(this.serialCounter.longValue());
	}
	
	/**
	 * Gets the name of this CA.
	 * 
	 * @return the caName
	 */
	public String getCaName() {
		return caName;
	}
	
	/**
	 * Set the name of this CA.
	 * 
	 * @param caName
	 *            the caName to set
	 */
	public void setCaName(String caName) {
		this.caName = caName;
	}
	
	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
