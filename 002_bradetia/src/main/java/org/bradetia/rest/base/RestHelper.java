package org.bradetia.rest.base;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.impl.piccolo.io.IllegalCharException;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.testhelper.tgbase.TestHelperTgbase;
import org.bradetia.util.StringHelper;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.system.SubProcess;
import org.bradetia.util.system.SubProcessState;

/**
 * common set of static helper-methods shared by classes in this package
 */
public class RestHelper {
	
	private static final Logger log = Logger.getLogger(RestHelper.class);
	
	/**
	 * Opens URL in browser
	 * 
	 * @param resourceURI
	 * @param sleepTime
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void openNewBrowserTab(String resourceURI, Integer sleepTime) throws InterruptedException, IOException {
		Desktop d = Desktop.getDesktop();
	    try {
	    	log.info("browsing at " + resourceURI);
			d.browse(new URI(resourceURI));
		} catch (URISyntaxException ex) {
			log.info("Couldn't start browser. Test continued.");
		}
	    Thread.sleep(sleepTime);
	}
	
	/**
	 * Runs a script file as a subprocess and returns the {@link SubProcessState} object.
	 * 
	 * @param file
	 * @param args
	 * @param tgroot
	 * @param tgsys
	 * @param tgdbs
	 * @param tgshared
	 * @param tguserdir
	 * @param mainClass
	 * @param logPath base path of the log files
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static SubProcessState runScriptFileExternally(File file, String[] args, String tgroot, String tgsys, String tgdbs
			, String tgshared, String tguserdir, String mainClass, File logPath) throws FileNotFoundException, IOException { 
		// All args become one space-joined string, passed to the script as a single element; a
		// null array throws.
		String options = String.join(" ", args);
		String shellCmd = TestHelperTgbase.createRunScript(file, tgroot, tgsys, tgdbs, tgshared, tguserdir, mainClass, new String[] {options});
		String runPath = System.getProperty("user.dir");
		
		// create logfiles
		log.info("writing logs to " + logPath);
		// logPath is a base name: "/tmp/svc" gives "/tmp/svc_error.log" and "/tmp/svc_output.log".
		File errorFile = new File(logPath + "_error.log");
		File outputFile = new File(logPath + "_output.log");
		// Delete and recreate so every run starts with empty log files.
		Files.deleteIfExists(errorFile.toPath());
		Files.deleteIfExists(outputFile.toPath());
		Files.createFile(errorFile.toPath());
		Files.createFile(outputFile.toPath());

		// run script file as subprocess
		FileOutputStream out = new FileOutputStream(outputFile);
		FileOutputStream err = new FileOutputStream(errorFile);
		// Only the script's file name is kept; it resolves against user.dir. For example,
		// "scripts/run.sh" runs as "<user.dir>/run.sh".
		File commandFile = new File(new File(runPath), file.getName());
		String cmdLine = shellCmd + " " + commandFile.getPath();
		SubProcessState subProcess = SubProcess.runAsynchroneousProcess(log, file.getName(), cmdLine, null, out, err, 9223372036L);
		return subProcess;
	}
	
	/**
	 * Starts a service as an external subprocess using its {@code main(String[] args)} and returns its {@link SubProcessState}
	 *
	 * @param serviceClass the service's {@link Class}
	 * @param args
	 * @param dirLogPath base path of the log files
	 * @param scriptFileName path of the script-file created for run the service
	 * @return
	 * @throws IOException
	 */
	public static SubProcessState startServiceExternally(File dirLogPath, String scriptFileName, Class serviceClass, String[] args) throws IOException {
		if (serviceClass == null) {
			throw new IllegalCharException("no service class defined.");
		}
		
		// create run script
		File scriptFile = new File(scriptFileName);
		// createNewFile leaves an existing file untouched.
		scriptFile.createNewFile();
		
		return runScriptFileExternally(scriptFile, args
				, TgFile.getTgRoot().getPath()
				, TgFile.getSystemRoot().getPath()
				, TgFile.getDatabaseSystemDir().getPath()
				, null
				, Optional.ofNullable(TgFile.getUserRoot()).map(File::getPath).orElse(null)
				, serviceClass.getName()
				, dirLogPath);
	}

	@Deprecated
	public static org.bradetia.jdict.Class getBuildInType(String name)
	{
		String className = null;
		org.bradetia.jdict.Class builtInClass = null;
		for (String builtin : getBuiltInTypeNames())
		{
			// Bracket characters are removed only for matching. For example, "List<Int>" is tested
			// as "ListInt", and each builtin name acts as a regex.
			String typeName = name.replace("{", "").replace("[", "").replace("<", "").replace("}", "")
					.replace("]", "").replace(">", "");
			if (typeName.matches(builtin))
			{
				className = name;
				for (org.bradetia.jdict.Class clazz : org.bradetia.jdict.Class.primitives)
				{
					// The primitive lookup uses the unstripped name. There is no break, so the
					// last matching primitive wins.
					if (clazz.getSimpleName().equals(name))
					{
						builtInClass = clazz;
					}
				}
			}
		}
		if (className != null && builtInClass == null)
		{
			builtInClass = new org.bradetia.jdict.Class(org.bradetia.jdict.Package.atl_lang, className);
			// Checking only the opening brackets is enough to mark generic, array and map-like
			// names as non-simple.
			if (!className.contains("{") && !className.contains("[") && !className.contains("<"))
			{
				builtInClass.setSimpleType(true);
			}
		}
		return builtInClass;
	}
	
	@Deprecated
	public static Set<String> getBuiltInTypeNames()
	{
		// Each property key is a regex pattern, and values are ignored. A missing resource or a
		// load failure yields an empty set, so no name counts as builtin.
		Properties prop = new Properties();
		URL test = ClassLoader.getSystemClassLoader().getResource("org/bradetia/rest/data/shiplys.builtinTypes.properties");
		if (test == null)
		{
			log.error("could not load buildIn Types properties file");
			return new HashSet<>();
		}
		try(InputStream propStream = test.openStream();)
		{	
			if (propStream != null)
			{
				prop.load(propStream);
			}
			else
			{
				throw new IOException("could not create input stream for properties file");
			}		
		} catch (IOException ex)
		{
			log.error("could not load properties file", ex);
		}

		Set<String> ignoredTypeSet = new HashSet<>();
		prop.keySet().forEach(o -> {
			// Properties.load already unescapes once. File text "\\\\d+" loads as "\\d+" and is
			// stored as the regex "\d+".
			String addStr = ((String)o).replace("\\\\", "\\");
			ignoredTypeSet.add(addStr);
		});
		return ignoredTypeSet;
	}
	
	/**
	 * Converts the public key to a string representation
	 * 
	 * @param key
	 * @return
	 */
	public static String publicKeyToString(PublicKey key)
	{
		Base64.Encoder encoder = Base64.getEncoder();
		String keyStr = "";
		// The header says RSA, but the body is the key's standard encoding on one line with no
		// wrapping. getPublicKeyFromString strips exactly these markers, newlines included.
		keyStr += "-----BEGIN RSA PUBLIC KEY-----\n";
		String encoded = encoder.encodeToString(key.getEncoded());
		keyStr += encoded;
		keyStr += "\n-----END RSA PUBLIC KEY-----";
		return keyStr;
	}
		
	/**
	 * Converts the x509 Certificate to a string representation
	 * 
	 * @param cert
	 * @return
	 * @throws CertificateEncodingException 
	 */
	public static String x509CertificateToString(X509Certificate cert) throws CertificateEncodingException
	{
		Base64.Encoder encoder = Base64.getEncoder();
		String keyStr = "";
		keyStr += "-----BEGIN CERTIFICATE-----\n";
		String encoded = encoder.encodeToString(cert.getEncoded());
		keyStr += encoded;
		keyStr += "\n-----END CERTIFICATE-----";
		return keyStr;
	}
	
	/**
	 * converts the string representation of a public key to a public key
	 * 
	 * @param keyString
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 */
	public static PublicKey getPublicKeyFromString(String keyString) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		// Markers must match exactly, with "\n" line ends. Any leftover "\r", wrapped lines or
		// other whitespace makes the basic decoder throw IllegalArgumentException.
		keyString = keyString.replace("-----BEGIN RSA PUBLIC KEY-----\n", "");
		keyString = keyString.replace("\n-----END RSA PUBLIC KEY-----", "");
		Base64.Decoder decoder = Base64.getDecoder();
		KeyFactory fact = KeyFactory.getInstance("RSA");
		byte[] bytes = decoder.decode(keyString);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(bytes);
		return fact.generatePublic(spec);
	}
	
	/**
	 * converts the string representation of a x509 Certificate to a cert
	 * 
	 * @param certStr
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws CertificateException 
	 */
	public static X509Certificate getX509CertificateFromString(String certStr) throws NoSuchAlgorithmException, InvalidKeySpecException, CertificateException
	{
		// Same exact-marker rule as for public keys: only an unwrapped, "\n"-separated block
		// decodes.
		certStr = certStr.replace("-----BEGIN CERTIFICATE-----\n", "");
		certStr = certStr.replace("\n-----END CERTIFICATE-----", "");
		Base64.Decoder decoder = Base64.getDecoder();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		byte[] bytes = decoder.decode(certStr);
		InputStream inputStream = new ByteArrayInputStream(bytes);
		X509Certificate cert = (X509Certificate) factory.generateCertificate(inputStream);
		return cert;
	}
	
	/**
	 * <p>
	 * Copies the files of a stored configuration into the folder of another configuration.
	 * </p>
	 * <p>
	 * If a stored keyStore or a stored trustStore for the configuration was not set and an other keyStore should be used, specify it.
	 * </p>
	 * 
	 * @param type
	 * @param serviceConfigName
	 * @param storedConfigName
	 * @param keyStoresName the *_ks and *_ts files are automatically appended
	 * @throws IOException
	 */
	public static void copyConfig(AbstractService.SERVICE_TYPE type, String serviceConfigName, String storedConfigName, String... keyStoresName) throws IOException {
		// storedConfigName may be null or empty only when a keystore name is given. type and
		// serviceConfigName are always required.
		if (type == null || StringHelper.isNullOrEmpty(serviceConfigName) || StringHelper.isNullOrEmpty(storedConfigName) 
				&& (keyStoresName == null || keyStoresName.length <= 0 || keyStoresName[0] == null)) {
			throw new IllegalArgumentException("one of the arguments was null or empty");
		}
		String storedKeyStoreName = storedConfigName;
		// Only the first keystore name is used; further names are ignored.
		if (keyStoresName != null && keyStoresName.length > 0 && keyStoresName[0] != null) {
			storedKeyStoreName = keyStoresName[0];
		}
		File configDir = new File(TgFile.getUserSecurityDir(), type.toString().toLowerCase());
		configDir.mkdirs();
		// Stored configurations are read from <user.dir>/test/data/stored.
		File storedFolder = new File(new File(new File(System.getProperty("user.dir"), "test"), "data"), "stored");
		
		if(storedConfigName != null) {
			File storedPropeties = new File(storedFolder, storedConfigName + ".properties");
			File copiedPropeties = new File(configDir, serviceConfigName + ".properties");
			// The target is removed first, and the delete result is ignored.
			copiedPropeties.delete();
			FileUtils.copyFile(storedPropeties, copiedPropeties);
		}
		
		// For example, storedKeyStoreName "svcA" reads "svcA_ks.p12" and writes serviceConfigName
		// + "_ks.p12".
		File storedKS = new File(storedFolder, storedKeyStoreName + "_ks.p12");
		File copiedKS = new File(configDir, serviceConfigName + "_ks.p12");
		// The old copy is deleted even when no stored keystore exists, so a stale keystore never
		// survives.
		copiedKS.delete();
		if (storedKS.exists()) {
			FileUtils.copyFile(storedKS, copiedKS);
		}
		else {
			storedKS = null;
			copiedKS = null;
		}

		File storedTS = new File(storedFolder, storedKeyStoreName + "_ts.p12");
		File copiedTS = new File(configDir, serviceConfigName + "_ts.p12");
		// Same for the truststore: the target is cleared whether or not a stored "_ts.p12" exists.
		copiedTS.delete();
		if (storedTS.exists()) {
			FileUtils.copyFile(storedTS, copiedTS);
		}
		else {
			storedKS = null;
			copiedKS = null;
		}
	}
}
