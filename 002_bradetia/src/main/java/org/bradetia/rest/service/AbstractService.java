/*
 * Base for REST services that derives each service's listening address, Jersey setup, TLS settings
 * and security files from a few mutable settings and the mode passed to the superclass. The port,
 * API version, path parts and server ID start with defaults in the constructor, can be replaced
 * through setters or processOptions/assignFromURI, and every such change recomputes baseURI and
 * fullURI through updateURIs. The expected order is to construct, apply options, call
 * loadSecurityConfig to fill in store files and passwords, then build the SSL configurator and
 * Jersey config, and finally call prepareService with the running server. isActive and close
 * depend on the server reference that prepareService stores.
 */
package org.bradetia.rest.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.CrossDomainFilter;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.exception.GeneralExceptionMapper;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.util.Assertions;
import org.bradetia.util.StringHelper;
import org.bradetia.util.io.TgFile;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * this is the base class of every REST service
 */

public abstract class AbstractService extends RestSecurity
{
           
    private static final Logger log = Logger.getLogger(AbstractService.class);
    
    /**
     * Subclasses report one of these through getServiceType; loadSecurityConfig uses its
     * lower-case name as the security subdirectory.
     */
    public enum SERVICE_TYPE 
    { 
        META, DATA, AUTH, CA, JOBSVC, SWREG, BASIC, TEST, CLIENT 
    }

    /**
     * for some types of requests we have to look for a particular service 
     * based on the service type
     */
    
    public static <T extends AbstractService> T getService(Class<T> serviceType, UriInfo info)
    {
        // The lookup key is the request's base URI, so the result is whichever service the
        // controller registered for that address.
        AbstractService service = RestServiceController.findService(info.getBaseUri());
        
        // The isInstance check is what makes the unchecked cast below hold; a missing service and
        // a service of another class fail the same way.
        if (service == null || !serviceType.isInstance(service))
        {
            throw new IllegalStateException("no or wrong type of service registered for " + info.getBaseUri());
        }
        else
        {
            return (T) service;
        }
    }
    
    //client authentication required
    private final  boolean needClientAuth = true;
    
    private String apiVersion;
    private String serverID;

    private URI baseURI;
    private URI fullURI;
    private String specificPartBeforeVersion;
    private String specificPartAfterVersion = "";
    private int port;
    
    private final String configName;
    
    private final Level logLevel;
    
    private final Level httpLogLevel;
    
    private HttpServer server;
    
    /**
     * Keyed by a request pair, holding the name of the right that request needs; adding the same
     * pair again replaces the earlier right.
     */
    private final Map<Pair<String, String>, String> requestRightsMap;
    /**
     * Returns null from getCollectionLastModifiedDate for any path that was never added.
     */
    private final Map<String, Date> collectionPathToLastModifiedDateMap;
    
    public abstract SERVICE_TYPE getServiceType();
    
    public abstract String getServiceName();
    public abstract int getServiceVersion();
    
    public File getConfigDir() throws IOException
    {
        return TgFile.getSpecificServerConfigDir(getServiceName());
    }
    
    /**
     * this is the specific configuration implemented by a particular server instance
     * @return the configName
     */
    public String getConfigName() 
    {
        return this.configName;
    }

    public AbstractService(RestServiceController.MODE mode, String configName, Level logLevel)
    {
        // Passing null as the HTTP log level makes it fall back to logLevel in the full
        // constructor.
        this(mode, configName, logLevel, null);
    }

    
    public AbstractService(RestServiceController.MODE mode, String configName, Level logLevel, Level httpLogLevel)
    {
        super(mode);
        
        // Defaults that processOptions or the setters may later replace: simple class name as
        // server ID, port 8080, path prefix "tgis".
        this.serverID = getClass().getSimpleName();
        this.port = 8080;
        // getServiceVersion runs while this superclass constructor is executing, so subclass field
        // initializers have not run yet; implementations must not depend on them. A version of 3
        // gives "v3".
        this.apiVersion = "v" + getServiceVersion();
        this.specificPartBeforeVersion = "tgis";
        
        // The supplier maps both null and empty names to null, so the empty case is handled like a
        // missing name.
        this.configName = Assertions.check("config cannot be null or empty", 
                () -> StringHelper.isNullOrEmpty(configName) ? null : configName
            );
        
        // Must come after the defaults above, since the URIs are built from port, version and path
        // parts; the mode is already available from the super call.
        updateURIs();
        
        requestRightsMap = new HashMap<>();
        collectionPathToLastModifiedDateMap = new HashMap<>();
        
        this.logLevel = logLevel;
        // When no HTTP log level is given, HTTP logging uses the same level as the service log.
        this.httpLogLevel = Optional.ofNullable(httpLogLevel).orElse(logLevel);
    }
    
    public String getAPIVersion() 
    {
        return this.apiVersion;
    }

    /**
     * Like the other setters that change a URI part, this recomputes baseURI and fullURI at once.
     */
    protected void setAPIVersion(String apiVersion)
    {
        this.apiVersion = apiVersion;
        updateURIs();
    }
    
    public int getPort()
    {
        return port;
    }
    
    public void setPort(int port)
    {
        this.port = port;
        updateURIs();
    }

    public URI getBaseURI()
    {
        return baseURI;
    }

    /**
     * Unlike the other setters this does not call updateURIs, so a URI set here stays only until
     * the next call to a setter that recomputes the URIs.
     */
    public void setBaseURI(URI baseURI)
    {
        this.baseURI = baseURI;
    }
    public URI getFullURI()
    {
        return fullURI;
    }

    public void setFullURI(URI fullURI)
    {
        this.fullURI = fullURI;
    }

    public String getSPECIFIC_PART_BEFORE_VERSION()
    {
        return specificPartBeforeVersion;
    }

    public void setSPECIFIC_PART_BEFORE_VERSION(String SPECIFIC_PART_BEFORE_VERSION)
    {
        this.specificPartBeforeVersion = SPECIFIC_PART_BEFORE_VERSION;
        updateURIs();
    }

    public void setSPECIFIC_PART_AFTER_VERSION(String SPECIFIC_PART_AFTER_VERSION)
    {
        this.specificPartAfterVersion = SPECIFIC_PART_AFTER_VERSION;
        updateURIs();

    }

    public String getSPECIFIC_PART_AFTER_VERSION()
    {
        return specificPartAfterVersion;
    }

    public String getServerID()
    {
        return serverID;
    }

    public void setServerID(String serverID)
    {
        this.serverID = serverID;
        updateURIs();
    }

    public int getPreferredThreadCount()
    {
        // Production mode returns 0, every other mode 4.
        return getMode() == RestServiceController.MODE.PRODUCTION ? 0 : 4;
    }
    
    public HttpServer getServer()
    {
        return server;
    }
    
    /**
     * Private so the server can only be supplied through prepareService.
     */
    private void setServer(HttpServer server)
    {
        this.server = server;
        updateURIs();
    }

    public String getSource()
    {
        String hw;
        try
        {
            InetAddress localHost = InetAddress.getLocalHost();
            // Uses the MAC of the interface bound to the local host address; if there is no such
            // interface, or its hardware address is null or cannot be read, the local IP address
            // bytes are used instead.
            byte[] hardwareAddress = Optional.ofNullable(NetworkInterface.getByInetAddress(localHost))
            .map(networkInterface -> {
                try
                {
                    return networkInterface.getHardwareAddress();
                }
                catch (SocketException ex)
                {
                    return null;    // IGNORE
                }
            })
            .orElse(localHost.getAddress());
            
            // Only the first four bytes are used; negative bytes print as two unsigned hex digits,
            // so a byte of -1 gives "ff".
            hw = String.format("%02x%02x%02x%02x", hardwareAddress[0], hardwareAddress[1], hardwareAddress[2], hardwareAddress[3]);
        }
        catch (UnknownHostException | SocketException | NullPointerException ex)
        {
            // Lookup failures still yield an ID, because this fixed text is hashed in place of the
            // address.
            hw = "unknown HW addr";
        }

        // Produces three 8-digit hex hash codes joined by dots, from address text, server ID and
        // full URI, so changing the port or server ID changes the result.
        return String.format("%08x.%08x.%08x", hw.hashCode(), serverID.hashCode(), fullURI.hashCode());
    }
    
    /** read-only version of the map that is used to store what type of operation is needed 
     * on what kind of resource
     */  
    public Map<Pair<String, String>, String> getRequestRightsMap()
    {
        // Callers get a view that rejects changes; rights can only be added by subclasses through
        // addRequestRight.
        return Collections.unmodifiableMap(requestRightsMap);
    }
    
    protected void addRequestRight(Pair<String, String> request, String rightName)
    {
        requestRightsMap.put(request, rightName);
    }

    public Date getCollectionLastModifiedDate(String path)
    {
        return collectionPathToLastModifiedDateMap.get(path);        
    }
    
    public void addCollectionLastModifiedDate(String path, Date lastModifiedDate)
    {
        collectionPathToLastModifiedDateMap.put(path, lastModifiedDate);        
    }
    
    public Level getLogLevel()
    {
        return logLevel;
    }
    
    public Level getHttpLogLevel()
    {
        return httpLogLevel;
    }
    
    public boolean isActive()
    {
        return (server != null); 
    }

    public void commit()
    {
    }

    /**
     * commit and the log line run only while a server is set; the reference is cleared in either
     * case, so a second call does nothing but clear it again.
     */
    public void close()
    {
        if (isActive())
        {
            commit();
            log.info("closing service " + toString());
        }

        server = null;
    }

    @Override
    public String toString()
    {
        return "service " + getClass().getSimpleName() + 
                ", serverID=" + serverID + 
                ", fullURI=" + fullURI + 
                ", mode=" + getMode() + 
                ", server=" + server;
    }

    /**
     * Each flag takes the next argument as its value; a flag with nothing after it is ignored,
     * unknown arguments are skipped, and a later occurrence overrides an earlier one.
     */
    public void processOptions(String[] args) throws IllegalArgumentException
    {
        Iterator<String> argIterator = Arrays.asList(args).iterator();
        while (argIterator.hasNext())
        {
            String arg = argIterator.next();

            if (arg.equalsIgnoreCase("--uri") && argIterator.hasNext())
            {
                String uriStr = argIterator.next();
                // The scheme is added only so the text parses as a URI with host and port;
                // assignFromURI reads just port and path, and the scheme used afterwards still
                // comes from the mode.
                if (!uriStr.toLowerCase().startsWith("http://") && !uriStr.toLowerCase().startsWith("https://")) 
                {
                    log.info("Selected URI does not start with \"http://\". It has been added to the given URI.");
                    uriStr = "http://" + uriStr;
                }
                URI uri;
                try
                {
                    uri = new URI(uriStr);
                }
                catch (URISyntaxException ex)
                {
                    throw new IllegalArgumentException("URI " + uriStr + "is not a valid URI", ex);
                }
                
                assignFromURI(uri);
            }
            // Both spellings are compared without regard to case.
            if ((arg.equalsIgnoreCase("--server_id") || arg.equalsIgnoreCase("--serverId")) && argIterator.hasNext())
            {
                setServerID(argIterator.next());
            }
        }
    }
    
    /**
     * Group 1 captures a version such as "v2", "v2.1" or "v21"; the greedy leading ".*" makes find
     * select the last "/v<digit>" segment in the path.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(".*/(v\\d\\.?\\d*)(/\\.*)?");
    
    public void assignFromURI(URI uri) throws IllegalArgumentException 
    {
        int portFromURI = uri.getPort();
        // URI.getPort returns -1 when the URI has no port, and that case is rejected.
        if (portFromURI >= 0)
        {
            // The port is assigned before the path is checked, so a URI with a port but no version
            // still changes the port before the exception below.
            setPort(portFromURI);
        }
        else
        {
            throw new IllegalArgumentException("no port specified");
        }
        String uriPath = uri.getPath();
        
        Matcher versionMatcher = VERSION_PATTERN.matcher(uriPath);
        
        String version = "";

        int startOfVersionPos = 0;
        int endOfVersionPos = 0;
        
        // Example: path "/tgis/v2/data" gives group 1 "v2" at positions 6 to 8, before-part
        // "tgis/" (the leading slash skipped by substring(1, ...)) and after-part "/data"; both
        // are put through URI.normalize when the URIs are rebuilt.
        if (versionMatcher.find())
        {
            startOfVersionPos = versionMatcher.start(1);
            endOfVersionPos = versionMatcher.end(1);
            version = uriPath.substring(startOfVersionPos, endOfVersionPos);

            setAPIVersion(version);

            // For a path of just "/v2" the before-part is empty.
            String specificPartBeforeVersionArg = uriPath.substring(1, startOfVersionPos);
            String specificPartAfterVersionArg = uriPath.substring(endOfVersionPos);
            setSPECIFIC_PART_BEFORE_VERSION(specificPartBeforeVersionArg);
            setSPECIFIC_PART_AFTER_VERSION(specificPartAfterVersionArg);

            // Each setter above already rebuilt the URIs; this final call repeats it with the same
            // values.
            updateURIs();
        }
        else
        {
            throw new IllegalArgumentException("No valid version number found in URI " + uri + " (version = " + version + ")");
        }
    }
    
    /**
     * Subclasses normally build their config by calling the protected overload below with their
     * own JSON provider.
     */
    public abstract ResourceConfig createJerseyConfig();
    
    
    /**
     * This method contains the basic setup for processing JSON output 
     * in services. Individual services should provide their own way to define the custom JSON provider
     * 
     * @param customJsonProviderClass (if null then use the standard CustomJsonProvider)
     * @return the resource config
     */
    
    protected ResourceConfig createJerseyConfig(Class<? extends CustomJsonProvider> customJsonProviderClass)
    {
        ResourceConfig rc = new ResourceConfig();
        
        // The ServerStateHandling resource is registered in every mode except production.
        if (getMode() != RestServiceController.MODE.PRODUCTION)
        {
            rc.register(ServerStateHandling.class);
        }

        rc.register(JacksonFeature.class);
        rc.register(customJsonProviderClass == null ? CustomJsonProvider.class : customJsonProviderClass);
        
        // Request and response logging goes to the global java.util.logging logger and records
        // headers only, not bodies.
        rc.register(new LoggingFeature(java.util.logging.Logger.getGlobal(), LoggingFeature.Verbosity.HEADERS_ONLY));
        
        rc.register(new CrossDomainFilter());
        
        rc.register(GeneralExceptionMapper.class);

        // Authorization checks are left out only in the two DEBUG_NOAUTH modes; every other mode
        // registers the filter.
        if (getMode() != RestServiceController.MODE.DEBUG_NOAUTH && getMode() != RestServiceController.MODE.DEBUG_NOAUTH_NOTLS)
        {
            rc.register(AuthorizationRequestFilter.class);
        }

        return rc;
    }
    
    private void updateURIs()
    {
        try
        {
            // plain http only without TLS, https otherwise
            
            if (getMode() == RestServiceController.MODE.DEBUG_NOAUTH_NOTLS)
            {
                baseURI = new URI("http", null, "0.0.0.0", port, 
                        "/" + specificPartBeforeVersion + "/" + apiVersion,
                        null, null).normalize();                
            }
            else
            {
                baseURI = new URI("https", null, "0.0.0.0", port, 
                        "/" + specificPartBeforeVersion + "/" + apiVersion,
                        null, null).normalize();
            }
            
            fullURI = new URI(baseURI.getScheme(), null, baseURI.getHost(), baseURI.getPort(), 
                    baseURI.getPath() + "/" + specificPartAfterVersion, null, null).normalize();
            
        }
        catch (URISyntaxException ex)
        {
            // Checked URISyntaxException is turned into an unchecked exception, so all the setters
            // can call this without declaring it.
            throw new IllegalStateException("cannot construct a valid URI from service parameters", ex);
        }
    }

    /**
     * Subclasses can override this for their own setup; storing the server is what makes isActive
     * return true.
     */
    public void prepareService(HttpServer server) throws IOException, URISyntaxException, GeneralSecurityException
    {
        setServer(server);
    }   
    
    
    public SSLEngineConfigurator getSSLEngineConfigurator()
    {
        SSLContextConfigurator sslContextConfigurator = new SSLContextConfigurator();
        
        // Reads the store files and passwords that loadSecurityConfig sets; a null password stops
        // here with a NullPointerException carrying the message shown.
        sslContextConfigurator.setTrustStoreFile(this.getTrustStoreFile().getAbsolutePath());      sslContextConfigurator.setTrustStorePass(Objects.requireNonNull(getTrustStorePW(),        "Trust Store password is missing"));            sslContextConfigurator.setTrustStoreType("PKCS12");
        sslContextConfigurator.setKeyStoreFile(this.getKeyStoreFile().getAbsolutePath());           sslContextConfigurator.setKeyStorePass( Objects.requireNonNull(getKeyStorePW(), "Key Store password is missing")); 
        // The key password is the same as the key store password, and both stores are read as
        // PKCS12.
        sslContextConfigurator.setKeyPass(getKeyStorePW());                                         sslContextConfigurator.setKeyStoreType("PKCS12");
        sslContextConfigurator.setSecurityProtocol("TLSv1.2");

        // The flags are server mode, need-client-auth from isNeedClientAuth, and no
        // want-client-auth.
        SSLEngineConfigurator sslEngineConfigurator = 
        new SSLEngineConfigurator(sslContextConfigurator, 
                false,  // clientMode
                this.isNeedClientAuth(),
                false);
        
        return sslEngineConfigurator;
    }

    public boolean isNeedClientAuth()
    {
        return this.needClientAuth;
    }
    

    /**
     * load the security setup (keystores and their passwords)
     * 
     * 
     * @throws IOException
     * @throws URISyntaxException
     * @throws GeneralSecurityException 
     */
    public void loadSecurityConfig() throws IOException, URISyntaxException, GeneralSecurityException
    {
        String serviceTypeName = getServiceType().name().toLowerCase();
        
        File securityConfigDir = new File(TgFile.getUserSecurityDir(), serviceTypeName);
        // Creates the directory if needed, so the store file paths below point into an existing
        // directory; the result of mkdirs is not checked.
        securityConfigDir.mkdirs();

        File propFile;

        // if no config name has been provided use the global default
        if (StringHelper.isNullOrEmpty(configName))
        {
            // Example: service type JOBSVC with an empty config name reads
            // jobsvc/jobsvc.properties under the user security directory.
            propFile = new File(securityConfigDir, serviceTypeName + ".properties");
        }
        else
        {
            propFile = new File(securityConfigDir,  configName + ".properties");
        }
        
        Properties prop = new Properties();
        
        // try the system class loader first, then the file itself
        if (propFile.exists())
        {
            // A class-loader lookup that finds nothing gives a null stream, so load throws
            // NullPointerException and the catch below reads the file directly.
            try (InputStream input = ClassLoader.getSystemClassLoader().getResourceAsStream(propFile.getCanonicalPath()))
            {
                prop.load(input);   
            }
            catch (IOException | NullPointerException ex)
            {
                try (InputStream input = new FileInputStream(propFile))
                {
                    prop.load(input);   
                }
                catch (IOException ex2)
                {
                    throw new IllegalStateException("could not load properties file " + propFile, ex2);
                }                
            }
        }
        
        // A missing properties file leaves prop empty, so these defaults apply and the password
        // becomes null.
        setKeyStoreID(prop.getProperty("keystoreID", "private"));
        setTrustStoreID(prop.getProperty("trustStoreID", "trusted"));
        
        setTrustStorePW(prop.getProperty("pw", null));
        // A single "pw" property serves as the password for both the trust store and the key
        // store.
        setKeyStorePW(getTrustStorePW());

        // Store file names follow the config name, e.g. "main" gives main_ks.p12 and main_ts.p12
        // in the service-type directory.
        setKeyStoreFile(new File(securityConfigDir, this.configName + "_ks.p12"));
        setTrustStoreFile(new File(securityConfigDir, this.configName + "_ts.p12"));
    }
}
