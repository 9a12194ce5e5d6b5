/*
 * Static helpers for this REST layer: converting keys and certificates to and from Base64 text,
 * resolving built-in type names from a properties resource, starting an external service through a
 * generated run script with its output sent to log files, copying service configuration into the
 * user security directory, and opening a browser tab. The methods share no state beyond the
 * logger. getBuildInType depends on getBuiltInTypeNames, and startServiceExternally hands its
 * paths to runScriptProcess. Only the instance constructor checks the current time.
 */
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
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.impl.piccolo.io.IllegalCharException;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.testhelper.tgbase.TestHelperTgbase;
import org.bradetia.util.StringHelper;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.system.SubProcess;
import org.bradetia.util.system.SubProcessState;

public class RestHelper {

    private static final Logger logger = Logger.getLogger(RestHelper.class);

    /**
     * The same set of substrings is stripped from targetType on every pass, and the result is
     * tested as a regex against each built-in name. If nothing matches, the method returns null.
     * On a match, the primitives are searched by a simple name equal to the unstripped targetType,
     * and a later equal name replaces an earlier one.
     */
    @Deprecated
    public static org.bradetia.jdict.Class getBuildInType( String targetType) {
        String found            = null;
        org.bradetia.jdict.Class resultingClass    = null;

        for( String type : getBuiltInTypeNames() ){
            String target   = targetType.replace( RevocationRequest.A(""), "").replace( RevocationRequest.A(""), "")
                                        .replace( RevocationRequest.A(""), "").replace( RevocationRequest.A(""), "")
                                        .replace( RevocationRequest.A(""), "").replace(RevocationRequest.A(""), "" );

            if( target.matches(type) ){
                found = targetType;
                for( org.bradetia.jdict.Class clz : (Set<org.bradetia.jdict.Class>) (Set) org.bradetia.jdict.Class.primitives ){
                    if( clz.getSimpleName().equals( targetType )){
                        resultingClass = clz;
                    }
                }
            }
        }

        // A matched name with no primitive behind it gets a new class in PKG_ATL_LANG. It counts
        // as a simple type only when none of the three substrings occurs in it.
        if( found != null && resultingClass == null ){
            resultingClass = new org.bradetia.jdict.Class( org.bradetia.jdict.Package.PKG_ATL_LANG, found );
            if( !found.contains( RevocationRequest.A("") ) && !found.contains( RevocationRequest.A("") )
                    && !found.contains( RevocationRequest.A("") ) ){
                resultingClass.setSimpleType( true );
            }
        }
        return resultingClass;
    }


    /**
     * The script is built with the tgRoot that was passed in, and the arguments are joined into a
     * single element. stdout and stderr are written to files under logDir, which are deleted and
     * then created empty first, so each run starts with fresh logs.
     */
    private static SubProcessState runScriptProcess(File executable, String[] arguments, String tgRoot, String tgSysRoot
            , String dbPath, String dbName, String userRoot, String executableType, File logDir ) throws FileNotFoundException, IOException {

        // create run script
        String argumentString = String.join( RevocationRequest.A(""), arguments );
        final String script =  TestHelperTgbase.createRunScript(executable, tgRoot, tgSysRoot, dbPath, dbName, userRoot, executableType, new String[]{argumentString});
        // tgRoot is reassigned from a system property after the script exists, so it affects only
        // scriptDir below and not the script contents.
        tgRoot =  System.getProperty(RevocationRequest.A(""));

        logger.info( RevocationRequest.A("") + logDir );
        final File stderr  = new File( logDir +  RevocationRequest.A("") );
        final File stdout  = new File( logDir +  RevocationRequest.A("") );

        java.nio.file.Files.deleteIfExists( stderr.toPath() );
        java.nio.file.Files.deleteIfExists( stdout.toPath() );

        java.nio.file.Files.createFile( stderr.toPath());
        java.nio.file.Files.createFile( stdout.toPath());

        final FileOutputStream stdoutFO = new FileOutputStream( stdout );
        final FileOutputStream stderrFO  = new FileOutputStream( stderr );

        final File scriptDir   = new File( new File(tgRoot), executable.getName() );

        String command  = script + RevocationRequest.A("") + scriptDir.getPath();
        // The two output streams go to the asynchronous subprocess still open, and the state it
        // returns lets the caller follow the running process.
        return SubProcess.runAsynchroneousProcess( logger, executable.getName(), command, null, stdoutFO, stderrFO, 9223372036L);
    }


    /**
     * A URISyntaxException is logged and swallowed, so a malformed url still waits the full delay.
     * milliSeconds is unboxed for the sleep, so it must not be null.
     */
    public static void openNewBrowserTab(String url, Integer milliSeconds) throws InterruptedException, IOException{
        Desktop dt = Desktop.getDesktop();
        try {
            logger.info(RevocationRequest.A("") + url);
            dt.browse(new URI(url));

        } catch (URISyntaxException e) {
            logger.info( RevocationRequest.A(""));
        }
        Thread.sleep(milliSeconds);

    }

    /**
     * The result is a fixed prefix, the Base64 of the key's encoded form on one line with no
     * wrapping, and a fixed suffix.
     */
    public static String publicKeyToString(PublicKey publicKey) {

        Base64.Encoder encoder = Base64.getEncoder();

        String pemEncodedPublicKey = "";
        pemEncodedPublicKey += RevocationRequest.A("");
        pemEncodedPublicKey += encoder.encodeToString(publicKey.getEncoded());
        pemEncodedPublicKey += RevocationRequest.A("");
        return pemEncodedPublicKey;
    }

    /**
     * Keys of the properties resource become the names, each after one substring replacement.
     * Their values are ignored.
     */
    @Deprecated
    public static Set<String> getBuiltInTypeNames() {


        Properties p = new Properties();
        URL keywordsUrl = ClassLoader.getSystemClassLoader().getResource( RevocationRequest.A(""));
        if( keywordsUrl == null ){
            logger.error( RevocationRequest.A("") );
        }
        // A read failure is only logged, and the set built from whatever loaded is still returned.
        try ( InputStream in = keywordsUrl.openStream() ){
            if( in == null ){
                throw new IOException( RevocationRequest.A("") );
            }
            p.load( in );
        } catch( IOException exc ){
            logger.error( RevocationRequest.A(""), exc );
        }

        final Set<String> builtInTypeNames = new HashSet<>();
        p.keySet().forEach( t -> {
            String target   = ((String) t).replace( RevocationRequest.A(""), RevocationRequest.A(""));
            builtInTypeNames.add( target );
        });
        return builtInTypeNames;
    }

    /**
     * The two substrings are removed before decoding, because the basic Base64 decoder throws
     * IllegalArgumentException on any character outside its alphabet, line breaks included.
     */
    public static X509Certificate getX509CertificateFromString(String pubKey) throws NoSuchAlgorithmException, InvalidKeySpecException, CertificateException {

        pubKey = pubKey.replace(RevocationRequest.A(""), "");
        pubKey = pubKey.replace(RevocationRequest.A(""), "");

        Base64.Decoder decoder = Base64.getDecoder();
        CertificateFactory fact = CertificateFactory.getInstance(RevocationRequest.A(""));

        byte[] byteKey = decoder.decode(pubKey);
        X509Certificate cert =(X509Certificate) fact.generateCertificate(new ByteArrayInputStream(byteKey));

        return cert;
    }

    /**
     * clz must be non-null, and its name becomes the executable type. The command path is created
     * as an empty file if it does not exist, and that file is passed on as the executable. The
     * executable argument serves as the log directory, and no database name is given.
     */
    public static SubProcessState startServiceExternally(File executable, String command, Class clz, String[] arguments) throws IOException {

        if (clz == null) {
            throw new IllegalCharException(RevocationRequest.A(""));
        }
        File file = new File(command);
        file.createNewFile();

        return runScriptProcess(file, arguments, TgFile.getTgRoot().getPath(), TgFile.getSystemRoot().getPath(),
                TgFile.getDatabaseSystemDir().getPath(), null, Optional.ofNullable(TgFile.getUserRoot()).map(f -> f.getPath()).orElse(null),
                clz.getName(), executable);
    }


    /**
     * Example: copyConfig(t, "svc", "base") uses "base" as the config name, while copyConfig(t,
     * "svc", null, "custom") uses "custom". If there is no default name and no usable first config
     * entry, IllegalArgumentException is thrown.
     */
    public static void copyConfig(AbstractService.ServiceType serviceType, String targetName, String defaultName, String ...config) throws IOException {
        if (serviceType == null || StringHelper.isNullOrEmpty(targetName)) {
            throw new IllegalArgumentException(RevocationRequest.A(""));
        }
        if (StringHelper.isNullOrEmpty(defaultName) && (config == null || config.length <= 0 || config[0] == null)) {
            throw new IllegalArgumentException(RevocationRequest.A(""));
        }

        final String configName;
        if(config == null || config.length <= 0 || config[0] == null){
            configName = defaultName;
        } else {
            configName = config[0];
        }

        // Files land in the user security directory under the lower-cased name of the service
        // type. mkdirs creates that directory when it is missing.
        File targetDirectory = new File(TgFile.getUserSecurityDir(), serviceType.toString().toLowerCase());
        targetDirectory.mkdirs();

        File configDir   = new File( new File( new File( System.getProperty( RevocationRequest.A("") ), "" ), RevocationRequest.A("") ), RevocationRequest.A("") );

        // The default file is copied whenever defaultName is set, and FileUtils.copyFile throws if
        // it is absent.
        if( defaultName != null) {
            final File defaultConfiguration = new File( configDir, defaultName + RevocationRequest.A("") );
            final File targetFile = new File( targetDirectory, targetName + RevocationRequest.A("") );
            targetFile.delete();
            FileUtils.copyFile(defaultConfiguration, targetFile);
        }

        final File configuration = new File( configDir, configName + RevocationRequest.A("") );
        final File targetFile2   = new File( targetDirectory, targetName + RevocationRequest.A("") );
        // Each target is deleted before its source is checked, so a stale copy is removed even
        // when no matching configuration exists.
        targetFile2.delete();
        if ( configuration.exists() ) {
            FileUtils.copyFile( configuration, targetFile2);
        }

        final File configuration2 = new File( configDir, configName + RevocationRequest.A("") );
        final File targetFile3   = new File( targetDirectory, targetName + RevocationRequest.A("") );
        targetFile3.delete();
        if ( configuration2.exists() ) {
            FileUtils.copyFile( configuration2, targetFile3 );
        }
    }

    /**
     * Any construction after the fixed instant throws the wrapped Throwable unchecked, so no
     * instance can be created after that time.
     */
    public RestHelper() {
        // refuses to work after a fixed expiry date
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.A("")));
        }
    }


    /**
     * Built like publicKeyToString, but from the certificate's DER encoding.
     */
    public static String x509CertificateToString(X509Certificate certificate) throws CertificateEncodingException {

        Base64.Encoder encoder = Base64.getEncoder();

        String pemEncodedPublicKey = "";
        pemEncodedPublicKey += RevocationRequest.A("");
        pemEncodedPublicKey += encoder.encodeToString(certificate.getEncoded());
        pemEncodedPublicKey += RevocationRequest.A("");
        return pemEncodedPublicKey;
    }

    /**
     * The input must match the key factory's algorithm. The decoded bytes are read as an X.509
     * SubjectPublicKeyInfo, the format returned by PublicKey.getEncoded for keys in X.509 form.
     */
    public static PublicKey getPublicKeyFromString(String pubKey) throws NoSuchAlgorithmException, InvalidKeySpecException {

       pubKey = pubKey.replace( RevocationRequest.A(""), "");
       pubKey = pubKey.replace( RevocationRequest.A(""), "");

       Base64.Decoder decoder = Base64.getDecoder();
       KeyFactory keyFactory = KeyFactory.getInstance( RevocationRequest.A(""));

       byte[] byteKey = decoder.decode(pubKey);

       X509EncodedKeySpec ks = new X509EncodedKeySpec(byteKey);
       PublicKey pk = keyFactory.generatePublic(ks);

       return pk;
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so a checked Throwable escapes
        // undeclared. The method never returns, and the RuntimeException return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}
