package org.bradetia.rest.base.test;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.ClientBuilder;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestHelper;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.util.ArraysHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.system.OperatingSystemDetails;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * a REST service for tests that is started either in this JVM (internal) or in a separate one.
 */
public class TestService {

    /**
     * the log.
     */
    private static final Logger log = Logger.getLogger(TestService.class);

    /**
     * the service mode.
     */
    private final RestServiceController.MODE mode;

    /**
     * the name of the config to use.
     */
    private final String configName;

    /**
     * true if this is an internal service (running same vm as the manager that created this object.)
     */
    private boolean internal;


    /**
     * if true, then this server runs locally.
     */
    private boolean local;

    /**
     * the serviceURI, e.g. "http://localhost:9765/rose/v1/"
     */
    private URI serviceURI;


    /**
     * the base URI for this server, cut from the service uri after the version element.
     * EXAMPLE: if the service URI is "http://localhost:9765/rose/v1/api". Then here it is "http://localhost:9765/rose/v1/"
     */
    private URI baseURI;


    /**
     * the service Class.
     */
    private Class<? extends AbstractService> serviceClass;


    /**
     * the however service-specific id for this server.
     */
    private String serverId;

    /**
     * the requested max. memory in Megabytes for this service.
     */
    private long memory;

    /**
     * the client that talks with this service for internal services.
     */
    private JerseyClient client;

    /**
     * the globally unique id.
     * Used for internal and remote services.
     * Unique across serviceId, serverId, hosts, uris and start time; created as super-id of serviceId, serverId and uri together with the start time.
     */
    private String id;

    /**
     * all data for the start script this service used (if this is a remote service).
     */
    private File scriptFile;

    /**
     * controls log level of this service.
     */
    private final Level logLevel;

    /**
     * controls HTTP log level of this service.
     */
    private final Level httpLogLevel;

    /**
     * creates a service instance, without starting it.
     *
     * @param serviceClass - class of REST service to be used.
     * @param serviceURI - the {@link #serviceURI}.
     * @param serverId - the internal id to be used for this {@link #serverId}.
     * @param internal - TRUE for an internal service. (then local also must be true!) FALSE: a remote service.
     * @param local - TRUE if service runs locally. FALSE: a remote service.
     * @param serviceId - the serviceId to be used for this {@link #serviceClass}.
     *                  !! THIS MUST BE UNIQUE ACROSS ALL SERVICES, HOWEVER ONLY A "SIMPLE" STRING, NOT AN URL or URI
     * @param mode - the MODE the service should run in.
     *
     * @param configName - optional name of config resource to use
     * @param logLevel optionally override default log level of service (otherwise info.)
     * @param httpLogLevel http log level. if null, then this is the same at logLevel.
     * @param customClient a custom client to use. leave null to use a default one.
     * @throws IOException for problems during service instantiation.
     * @throws InterruptedException - if one of the threads is interrupted.
     */
    public TestService(
            Class serviceClass, URI serviceURI, String serverId, boolean internal, boolean local, String serviceId,
            RestServiceController.MODE mode, String configName, Level logLevel, Level httpLogLevel,
            JerseyClient customClient)
            throws IOException, InterruptedException {
        // A null mode falls back to PRODUCTION, not to the DEBUG fallback in RestTest.
        this.mode = Optional.ofNullable(mode).orElse(RestServiceController.MODE.PRODUCTION);
        this.configName = configName;
        this.logLevel = Optional.ofNullable(logLevel).orElse(Level.INFO);
        this.httpLogLevel = Optional.ofNullable(httpLogLevel).orElse(logLevel);
        Objects.requireNonNull(serviceURI, "no service URI defined, service cannot be created");
        Objects.requireNonNull(serviceClass, "no service class defined, service cannot be created");
        Objects.requireNonNull(serverId, "no server id defined, service cannot be created");
        Objects.requireNonNull(serviceId, "no service id defined, service cannot be created");
        // A custom client is kept. initClient below only builds a default one when no open client
        // is present.
        this.client = null;
        if (customClient != null) {
            this.client = customClient;
        }
        initClient(CustomJsonProvider.class);
        if (internal) {
            if (!local) {
                // An internal service runs inside this JVM, so it can only be local.
                throw new IllegalArgumentException("internal service must also be local.");
            } else {
                this.local = local;
            }
            // getHost may be null for URIs without a host. The check then throws
            // NullPointerException rather than returning false.
            if (!isUriInternalCompliant(serviceURI)) {
                throw new IllegalArgumentException(
                        "URI does not allow init. of internal service. Base must be localhost, 127.0.0.1 or 0.0.0.0");
            }
        } else {
            this.local = local;
        }
        this.serviceURI = serviceURI;
        this.serviceClass = serviceClass;
        this.serverId = serverId;
        this.internal = internal;
        // The id is the one supplied by the caller. TestServiceManager builds it as
        // serverId@authority+path#start time.
        this.id = serviceId;
        this.baseURI = getBaseURI();
        // The default of 512 MB is passed to external starts as "--memory 512" unless changed
        // before start.
        this.memory = 512;
    }

    /**
     * creates a service instance, without starting it.
     *
     * @param serviceClass - class of REST service to be used.
     * @param serviceURI - the {@link #serviceURI}.
     * @param serverId - the internal id to be used for this {@link #serverId}.
     * @param internal - TRUE for an internal service. (then local also must be true!). FALSE: a remote service.
     * @param local - TRUE for if service runs locally. FALSE: a remote service.
     * @param serviceId - the serviceId to be used for this {@link #serviceClass}.
     *                  !! THIS MUST BE UNIQUE ACROSS ALL SERVICES, HOWEVER ONLY A "SIMPLE" STRING, NOT AN URL or URI
     * @throws IOException for problems during service instantiation.
     * @throws InterruptedException - if one of the threads is interrupted.
     */
    public TestService(Class serviceClass, URI serviceURI, String serverId, boolean internal, boolean local,
                       String serviceId) throws IOException, InterruptedException {
        this(serviceClass, serviceURI, serverId, internal, local, serviceId, RestServiceController.MODE.PRODUCTION,
                null,null, null, null);
    }

    /**
     * starts the service.
     *
     * @param args - in case of external services additional start argument.
     * @return true if service is OK.
     * @throws IOException for problems (handling external services)
     * @throws InterruptedException - if one of the threads is interrupted.
     */
    public boolean start(String... args) throws IOException, InterruptedException {
        // Re-creates the client if an earlier shutDown closed it.
        initClient(CustomJsonProvider.class);

        //parameter:
        log.info("requesting start of " + serviceURI);

        if (local) {
            //--start this for me:
            if (internal) {
                // An internal start runs in this JVM through RestServiceController. The readiness
                // check after it is the same as for external starts.
                if (isUriOK()) {
                    RestServiceController.createAndStartService(
                            serviceClass, mode, configName, serviceURI, serverId, httpLogLevel);
                } else {
                    log.error("cannot start service: invalid URI " + serviceURI);
                }
            } else {
                //is this a wellformed uri?
                if (isUriOK()) {
                    //-- check memory
                    if (memory > 0 && memory < 20L) {
                        throw new IllegalStateException("cannot start service: memory limit is < 20 MByte");
                    }
                    //is serverID set?
                    if (serverId.isEmpty()) {
                        throw new IllegalStateException("cannot start service: no server id defined");
                    } else {
                        startMeExternally(args);
                    }

                } else {
                    log.error("cannot start service, invalid URI " + serviceURI);
                }
            }
        } else {
            // Remote services can only be pinged, never started, so this returns false without a
            // ping.
            log.error("not a local service: cannot start running remote services on other hosts.");
            return false;
        }
        // Even when the start was skipped because of an invalid URI, this still pings. The result
        // then reflects whatever answers on that URI.
        return isRunning();
    }



    /**
     * kills the externally running servive by calling a service request.
     * @return true of shutdown was OK, false if not.
     */
    public boolean shutDown() {

            log.info("requesting shutdown of " + serviceURI);
            boolean offline = false;
            boolean online = true;
            try {
                initClient(CustomJsonProvider.class);
                //request shutdown.
                try {
                    // A RuntimeException here counts as success: the service stopped before it
                    // could answer.
                    client.target(serviceURI + "/serverStateHandling/shutdown").request().get();
                } catch (RuntimeException ex) {
                    //expected if target does not answer any longer.
                    offline = true;
                    online = false;
                }
                int loopRuns = 1;
                while (online) {
                    try {
                        // The interrupt is swallowed, so shutdown polling always runs to
                        // completion.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                    try {
                        client.target(serviceURI + "/serverStateHandling/ping").request().get(String.class);
                    } catch (RuntimeException ex) {
                        //expected if target does not answer any longer.
                        online = false;
                        log.debug(ex);
                    }
                    if (!online) {
                        log.info("service " + serviceURI.toString() + " stopped.");
                        offline = true;
                    } else {
                        // loopRuns starts at 1, so shutdown gives up after 4 pings that still get
                        // an answer (about 4 s) and returns false.
                        if (++loopRuns == 5) {
                            online = false;
                            log.error("still receiving answers from " + serviceURI
                                    + ": external service has failed to stop.");
                        }
                    }
                }
                // The client is closed after each shutdown. Later calls re-create it through
                // initClient.
                client.close();
            } finally {
                if (scriptFile != null) {
                    // The start script is removed even if the shutdown requests throw.
                    scriptFile.delete();
                }
            }
            return offline;
    }

    /**
     * checks if the service is running and alive.
     *
     * @return true if service is looking good, false otherwise.
     */
    public boolean isRunning() {
        // Waits at least 1 s even for a service that is already up.
        boolean ok = false;
        //--wait for server to be there;
        boolean run = true;
        int loopRuns = 1;

        initClient(CustomJsonProvider.class);
        //construct the ping uri.
        String pingURI = serviceURI + "/serverStateHandling/ping";
        while (run) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }

            String status = "";
            try {
                //--ping again
                status = client.target(pingURI).request().get(String.class);
            } catch (RuntimeException ex) {
            }

            // Only the exact body "Status: OK" counts. Any other body, or a failed request, counts
            // as not ready.
            if (status.equals("Status: OK")) {
                //ready...
                run = false;
                ok = true;
            } else {
                // Three pings 1 s apart, so a dead service is reported after about 3 s.
                if (++loopRuns > 3) {
                    run = false;
                    log.info("no answer received from " + serviceURI + ": external service is not responding.");
                }
            }
        }
        return ok;
    }

    /**
     * is this an internal service.
     * @return true if so, false otherwise.
     */
    public boolean isInternal() {
        return internal;
    }

    /**
     * returns the uri of the service.
     *
     * @return the uri of the service.
     */
    public final URI getServiceURI() {
        return serviceURI;
    }

    /**
     * returns the port, this server is running.
     *
     * @return the port number.
     */
    public int getPort() {
        // java.net.URI returns -1 when the URI has no explicit port. isUriOK then rejects it.
        return serviceURI.getPort();
    }

    /**
     * pattern that finds version number in service url.
     */
    private static final Pattern versionPattern = Pattern.compile("/v\\d+/");

    /**
     * the base URI. Typically, this is the common path elements of the REST service up to the version element.
     * E.g. if Rose is on 'http://localhost:9765/rose/v1/api',
     * then the base URI is 'http://localhost:9765/rose/v1/'.
     * Without a version element, the service URI is returned.
     *
     * @throws IllegalArgumentException (unchecked) if the base URI cannot be built
     */
    public final URI getBaseURI() {
        // Example: path "/rose/v1/api" matches "/v1/" at index 5. version is "v1", the prefix ends
        // at 6+2+1=9, and the path becomes "/rose/v1/". Scheme, authority, query and fragment are
        // kept.
        try {
            String path = serviceURI.getPath();
            //find version pattern
            Matcher versionMatcher = versionPattern.matcher(path);
            //found
            if (versionMatcher.find()) {
                String version = path.substring(versionMatcher.start() + 1, versionMatcher.end() - 1);
                int indexOfPrefixEnd = path.indexOf(version) + version.length() + 1;
                String editedPath = path.substring(0, indexOfPrefixEnd);
                if (!editedPath.endsWith("/")) {
                    editedPath += "/";
                }
                return new URI(serviceURI.getScheme(), serviceURI.getAuthority(), editedPath,
                        serviceURI.getQuery(), serviceURI.getFragment());
            }
            //not found - likely no version-pattern in URI
            else {
                // Without a "/v<digits>/" element, the service URI is returned unchanged. A
                // trailing "/v1" with no slash after it does not match.
                return serviceURI;

            }
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("base URI cannot be determined for " + serviceURI, ex);
        }
    }

    /**
     * the globally unique id.
     * Used for internal and remote services.
     * Unique across serviceId, serverId, hosts, uris and start time; created as super-id of serviceId, serverId and uri together with the start time.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }


    /**
     * returns the requested memory for this service.
     *
     * @return the memory in Megabytes.
     */
    public long getMemory() {
        return memory;
    }

    /**
     * sets the requested memory of the service - CAN ONLY BE CALLED BEFORE {@link #start(String...)} !.
     *
     * @param memory - the {@link #memory} in Megabytes.
     */
    public void setMemory(long memory) {
        this.memory = memory;
    }

    /**
     * checks if given uri has an OK URI for a REST service.
     *
     * @return true if URI is OK (and has major parts set). Logs errors.
     */
    private boolean isUriOK() {
        boolean ok = true;

        //--(1) check scheme:
        if (!serviceURI.getScheme().toLowerCase().startsWith("http")) {
            ok = false;
            log.error("invalid scheme " + serviceURI.getScheme() + " in base URI (expecting http(s))");
        }

        //--(2) check port:
        if (ok) {
            int port = getPort();
            // The port check runs only if the scheme passed, so at most one error is logged.
            if (port < 1 || port > 65534) {
                ok = false;
                log.error("invalid port " + port);
            }
        }

        return ok;
    }

    /**
     * checks if given uri complies with rules for URIs of for internal services
     * (e.g. has to be localhost).
     *
     * @param baseURI - the {@link #baseURI}.
     * @return true if compliant.
     */
    private boolean isUriInternalCompliant(URI baseURI) {
        boolean ok = false;
        String host = baseURI.getHost();
        // The host name is compared without regard to case. The IP literals must match exactly.
        if (host.toLowerCase().equals("localhost") || host.equals("127.0.0.1") || host.equals("0.0.0.0")) {
            ok = true;
        }
        return ok;
    }

    /**
     * starts the service via the {@link RestServiceController} in a separate jvm.
     *
     * @param args - of non-null, then TestServer should start with that args.
     * @throws IllegalStateException (unchecked) if any operation fails to run or if no answer is received from the started service.
     * @throws InterruptedException - if one of the threads is interrupted.
     */
    private void startMeExternally(String... args) throws IllegalStateException, InterruptedException, IOException {
        //(1a) CHECK for already running instance
        initClient(CustomJsonProvider.class);

        //first ping to check if already running
        String status = "";
        try {
            // A running instance on the same URI is stopped first, so the new JVM can bind the
            // port.
            status = client.target(baseURI + "serverStateHandling/ping").request().get(String.class);
            if (status.trim().toLowerCase().equals("status: ok")) {
                client.target(baseURI + "/serverStateHandling/shutdown").request().get(String.class);
                log.info("service " + baseURI + " is already running: will be closed now ...");
                int i = 0;
                do {
                    Thread.sleep(2000);
                    //ping until service is gone
                    status = client.target(baseURI + "serverStateHandling/ping").request().get(String.class);
                    // Polls every 2 s. After the sixth poll this throws even if that last poll no
                    // longer saw "status: ok".
                    if (++i > 5) {
                        throw new IllegalStateException("service " + baseURI
                                + " is already running and cannot be stopped reliably - giving up");
                    }
                }
                while (status.trim().equalsIgnoreCase("status: ok"));
                log.info("service " + baseURI + " stopped");
            }
        } catch (IllegalStateException e) {
            //the running instance could not be stopped: do not start a second one
            throw e;
        } catch (InterruptedException | RuntimeException e) {
            //this is expected in case of service is not (yet) running
        }

        //(1b) create logPath:
        File logBaseDir = new File("test/artifacts/logs", this.serviceClass.getSimpleName());
        // Logs go under test/artifacts/logs/<service simple name>/<serverId>/.
        logBaseDir.mkdirs();
        File logPath = new File(logBaseDir, serverId);
        logPath.mkdirs();

        //(1c) create prefix
        File logPathAndPrefix = new File(logPath, id.substring(id.indexOf('@') + 1).replaceAll("https?://", "")
                .replace("/", "_").replace(":", "_"));

        //-----------------------------------------------------------------------------------------------------
        // now start
        //-----------------------------------------------------------------------------------------------------
        String[] options;
        if (args != null && args.length > 0) {
            // Caller arguments replace every default option, including --uri and --service. Only
            // --config is still appended.
            options = args;
        } else {
            //we use the full sub-URI as ID:
            options = new String[]{
                    "--uri", serviceURI.toString(),
                    "--serverId", "\"" + serverId + "\"",
                    "--service", serviceClass.getName(),
                    "--mode", mode.name(),
                    "--test"
            };
            //if memory is used, add it.
            if (memory > 0L) {
                options = (String[]) ArraysHelper.appendAll(options, new String[]{"--memory", String.valueOf(memory)});
            }
        }
        //forward config if defined:
        String[] allOptions;

        if (StringHelper.isNotEmpty(configName)) {
            allOptions = (String[]) ArraysHelper.concat(options, new String[]{"--config", "\"" + configName + "\""});
        } else {
            allOptions = options;
        }
        String scriptName = serviceClass.getSimpleName() + "_on_"
                + URLEncoder.encode(serviceURI.toASCIIString(), "UTF-8")
                + "."  + OperatingSystemDetails.getDefaultScriptExtension();
        // The file is remembered so shutDown can delete it.
        scriptFile = new File(scriptName);
        RestHelper.startServiceExternally(logPathAndPrefix, scriptName, RestServiceController.class, allOptions);

        //wait a bit to initiate start
        Thread.sleep(1000);

        //--wait for server to be there;
        boolean run = true;
        int loopRuns = 1;

        while (run) {

            status = "";
            try {
                //--ping again
                status = client.target(baseURI + "/serverStateHandling/ping").request().get(String.class);
            } catch (RuntimeException ex) {
                //expected while the service is still starting
            }

            if (status.equals("Status: OK")) {
                //ready...
                run = false;
            } else {

                // Gives up after 4 failed pings. With the 1 s waits, that is about 5 s after
                // launch.
                if (++loopRuns > 4) {
                    run = false;
                    throw new IllegalStateException("no answer received from " + baseURI
                            + ": external service failed to start.");
                }
            }
            Thread.sleep(1000);
        }
    }

    /**
     * ininitialized a JerseyClient.
     * @param customJsonProviderClass can be null to just use the default here.
     */
    private void initClient(Class<? extends CustomJsonProvider> customJsonProviderClass) {
        if (this.client == null || this.client.isClosed()) {

            ClientConfig configuration = new ClientConfig();
            configuration = configuration.property(ClientProperties.CONNECT_TIMEOUT, 10000);
            // Read timeout is only 10 s here, so a ping hanging longer counts as no answer.
            configuration = configuration.property(ClientProperties.READ_TIMEOUT, 10000);

            this.client = (JerseyClient) ClientBuilder.newClient(configuration);
            this.client.register(JacksonFeature.class);
            this.client.register(
                    customJsonProviderClass == null ? CustomJsonProvider.class : customJsonProviderClass);
        }
    }

}
