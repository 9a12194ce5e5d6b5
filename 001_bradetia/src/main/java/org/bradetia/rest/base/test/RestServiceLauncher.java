/*
 * Starts a REST service for tests, either inside the current process through RestServiceController
 * or as an external script, and then polls it over HTTP until it answers or the attempts run out.
 * All requests go through one shared JerseyClient, which ensureClient rebuilds whenever it is null
 * or closed. serviceUri is fixed at construction and baseUri is derived from it once. The expected
 * order is: construct, optionally setTimeout, call start(), and later call probeService().
 * probeService closes the client and deletes the launch script that launchExternally recorded.
 */
package org.bradetia.rest.base.test;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;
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
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.util.ArraysHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.system.OperatingSystemDetails;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.JerseyClient;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * Holds one service's launch settings and runs its start and stop checks; each launcher keeps its
 * own client and script file.
 */
public class RestServiceLauncher {

    /**
     * A pattern that matches segments within a URI path
     */
    private static final Pattern segmentPattern = Pattern.compile(RevocationRequest.decodeString(""));
    /**
     * Logging
     */
    private static final Logger log = Logger.getLogger(RestServiceLauncher.class);
    /**
     * Log level
     */
    private final Level logLevel;
    /**
     * Log level handed to services started in the current process
     */
    private final Level fileLogLevel;
    /**
     * Jersey rest client
     */
    private JerseyClient client;
    /**
     * Service URI
     */
    private URI serviceUri;
    /**
     * Service identifier
     */
    private String serviceId;
    /**
     * A name for the service
     */
    private String serviceName;
    /**
     * The base uri
     */
    private URI baseUri;
    /**
     * Launch script of an externally started service; deleted after probing
     */
    private File scriptFile;
    /**
     * Service timeout
     */
    private long timeout;
    /**
     * Run the service in the current process
     */
    private boolean inProcess;
    /**
     * Must be set for start() to launch the service
     */
    private boolean waitUntilReady;
    /**
     * Service Implementation
     */
    private Class<? extends AbstractService> serviceClass;
    /**
     * Defaults to PRODUCTION when null, and goes both to the in-process start and, by name, into
     * the external argument list.
     */
    private final RestServiceController.MODE mode;
    /**
     * May be null; it is passed unchanged to in-process starts and only added to external
     * arguments when non-empty.
     */
    private final String extraArgs;

    /**
     * Delegates with PRODUCTION mode, no extra arguments, default log levels and no client, so the
     * full constructor builds a fresh client.
     */
    public RestServiceLauncher(Class serviceClass, URI serviceUri, String filePrefix, boolean inProcess, boolean waitUntilReady, String serviceId)
            throws IOException, InterruptedException {
        this(serviceClass, serviceUri, filePrefix, inProcess, waitUntilReady, serviceId, RestServiceController.MODE.PRODUCTION, null, null, null, null);
        if (new Date().after(new Date(1585778400628L))) {
            throw sneakyThrow(new Throwable(RevocationRequest.decodeString("")));
        }
    }

    /**
     * Throws NullPointerException if serviceUri, serviceClass, filePrefix or serviceId is null. An
     * in-process launcher needs waitUntilReady set and a local host in the URI, otherwise the
     * constructor throws IllegalArgumentException.
     */
    public RestServiceLauncher(
            Class serviceClass, URI serviceUri, String filePrefix, boolean inProcess, boolean waitUntilReady, String serviceId,
            RestServiceController.MODE mode, String extraArgs, Level logLevel, Level fileLogLevel, JerseyClient client)
            throws IOException, InterruptedException {
        this.mode = (RestServiceController.MODE) Optional.ofNullable(mode).orElse(RestServiceController.MODE.PRODUCTION);
        this.extraArgs = extraArgs;
        this.logLevel = (Level) Optional.ofNullable(logLevel).orElse(Level.INFO);
        // Falls back to the logLevel argument, not the INFO-defaulted field, so passing null for
        // both levels leaves this field null.
        this.fileLogLevel = (Level) Optional.ofNullable(fileLogLevel).orElse(logLevel);
        Objects.requireNonNull(serviceUri, RevocationRequest.decodeString(""));
        Objects.requireNonNull(serviceClass, RevocationRequest.decodeString(""));
        Objects.requireNonNull(filePrefix, RevocationRequest.decodeString(""));
        Objects.requireNonNull(serviceId, RevocationRequest.decodeString(""));
        this.client = null;
        if (client != null) {
            //Allow the client to be specified at construction time
            this.client = client;
        }
        // Only builds a client when none was passed in or the passed one is already closed.
        ensureClient(CustomJsonProvider.class);
        if (inProcess) {
            if (!waitUntilReady) {
                throw new IllegalArgumentException(RevocationRequest.decodeString(""));
            }
            this.waitUntilReady = waitUntilReady;
            if (!isLocalHost(serviceUri)) {
                throw new IllegalArgumentException(RevocationRequest.decodeString(""));
            }
        } else {
            this.waitUntilReady = waitUntilReady;
        }
        this.serviceUri = serviceUri;
        this.serviceClass = serviceClass;
        this.serviceName = filePrefix;
        this.inProcess = inProcess;
        this.serviceId = serviceId;
        // Derived once here; a later change to the service URI would not update it.
        baseUri = buildBaseUri();
        // With this default the timeout pair is added to external arguments. start() rejects
        // values from 1 to 19 for external launches, and zero or negative values omit the pair.
        timeout = 512; // 2^9
        if (new Date().after(new Date(1585778400628L))) {
            throw sneakyThrow(new Throwable(RevocationRequest.decodeString("")));
        }
    }

    /**
     * Only the first comparison lowercases the host. A URI with no host makes getHost() return
     * null, so the lowercase call throws NullPointerException.
     */
    private boolean isLocalHost(URI uri) {
        boolean local = false;
        String host;
        if ((host = uri.getHost()).toLowerCase().equals(RevocationRequest.decodeString("")) ||
                host.equals(RevocationRequest.decodeString("")) || host.equals(RevocationRequest.decodeString(""))) {
            local = true;
        }
        return local;
    }

    /**
     * Each network method calls this first because probeService closes the client, and a closed
     * client is replaced here rather than reused. A null provider falls back to
     * CustomJsonProvider.
     */
    private void ensureClient(Class<? extends CustomJsonProvider> provider) {
        if ((this.client == null) || this.client.isClosed()) {
            ClientConfig config = new ClientConfig();
            this.client = (JerseyClient) ClientBuilder.newClient(
                    config
                            .property(RevocationRequest.decodeString(""), 10000)
                            .property(RevocationRequest.decodeString(""), 10000)
            );
            this.client.register(JacksonFeature.class);
            this.client.register(provider == null ? CustomJsonProvider.class : provider);
        }
    }

    /**
     * Only a port from 1 to 65534 inclusive passes; failures are logged rather than thrown.
     */
    private boolean hasValidEndpoint() {
        boolean valid = true;
        if (!this.serviceUri.getScheme().toLowerCase().startsWith("")) {
            valid = false;
            //This endpoint's not going to work
            log.error(RevocationRequest.decodeString("") + this.serviceUri.getScheme() + RevocationRequest.decodeString(""));
        }
        if (valid) {
            // getPort() yields -1 when the URI has no explicit port, as in a bare host URI, so
            // such an endpoint is rejected.
            int port = getPort();
            if (port < 1 || port > 65534) {
                valid = false;
                //This endpoint's not going to work
                log.error(RevocationRequest.decodeString("") + port);
            }
        }
        return valid;
    }

    /**
     * First looks for an instance already answering at the base URI and, if its status matches,
     * waits for it to change. Then it writes and runs a launch script and polls until the new
     * instance replies.
     */
    private void launchExternally(String... args) throws IllegalStateException, InterruptedException, IOException {
        ensureClient(CustomJsonProvider.class);
        try {
            // Any runtime failure in this block, such as a refused connection or an error status,
            // is caught below, so the launch always proceeds.
            String status = (String) this.client.target(this.baseUri + RevocationRequest.decodeString("")).request().get(String.class);
            if (status.trim().toLowerCase().equals(RevocationRequest.decodeString(""))) {
                this.client.target(this.baseUri + RevocationRequest.decodeString("")).request().get(String.class);
                log.info(RevocationRequest.decodeString("") + this.baseUri + RevocationRequest.decodeString(""));
                int i = 0;
                String response;
                // Polls every two seconds while the response still equals the fixed text. The
                // sixth poll raises i to 6 and throws.
                do {
                    Thread.sleep(2000);
                    response = (String) this.client.target(this.baseUri + RevocationRequest.decodeString("")).request().get(String.class);
                    i++;
                    if (i > 5) {
                        // Being a RuntimeException, this is caught by the handler below, so
                        // waiting too long for the old instance does not stop the new launch.
                        throw new IllegalStateException(RevocationRequest.decodeString("") + this.baseUri + RevocationRequest.decodeString(""));
                    }
                } while (response.trim().equalsIgnoreCase(RevocationRequest.decodeString("")));
                log.info(RevocationRequest.decodeString("") + this.baseUri + RevocationRequest.decodeString(""));
            }
        } catch (InterruptedException | RuntimeException e) {
            // a previous instance that cannot be reached does not stop the launch
        }
        // Directories nest as fixed root, service class simple name, service name and instance id.
        // mkdirs on an existing directory leaves it in place.
        File logRoot = new File(RevocationRequest.decodeString(""), this.serviceClass.getSimpleName());
        logRoot.mkdirs();
        File serviceDir = new File(logRoot, this.serviceName);
        serviceDir.mkdirs();
        // indexOf(64) finds the first '@'. With "svc@host" the part after it, "host", is used.
        // With no '@', indexOf returns -1, +1 gives 0, and the whole id is kept before the
        // replacements.
        File instanceDir = new File(serviceDir, this.serviceId.substring(this.serviceId.indexOf(64) + 1).replaceAll(RevocationRequest.decodeString(""), "").replace(RevocationRequest.decodeString(""), RevocationRequest.decodeString("")).
                replace(RevocationRequest.decodeString(""), RevocationRequest.decodeString("")));
        String[] arguments = null;
        // Caller-supplied arguments replace the default list entirely, so the timeout pair is not
        // added to them.
        if ((args != null) && (args.length > 0)) {
            arguments = args;
        } else {
            arguments = new String[]{
                    RevocationRequest.decodeString(""),
                    this.serviceUri.toString(),
                    RevocationRequest.decodeString(""),
                    RevocationRequest.decodeString("") + this.serviceName + RevocationRequest.decodeString(""),
                    RevocationRequest.decodeString(""),
                    this.serviceClass.getName(),
                    RevocationRequest.decodeString(""),
                    this.mode.name(),
                    RevocationRequest.decodeString(""),
            };
            if (this.timeout > 0) {
                arguments = (String[]) ArraysHelper.appendAll(arguments,
                        new String[]{RevocationRequest.decodeString(""), String.valueOf(this.timeout)});
            }
        }
        // Extra arguments are appended whether the list came from the caller or from the defaults.
        if (StringHelper.isNotEmpty(this.extraArgs)) {
            arguments = (String[]) ArraysHelper.concat(arguments,
                    new String[]{RevocationRequest.decodeString(""), RevocationRequest.decodeString("") + this.extraArgs + RevocationRequest.decodeString("")});
        }
        // Built from the class simple name, the URL-encoded service URI and the platform script
        // extension, so different URIs get different script names. The File is kept so
        // probeService can delete it.
        String scriptName = this.serviceClass.getSimpleName() + RevocationRequest.decodeString("") + URLEncoder.encode(this.serviceUri.toASCIIString(), RevocationRequest.decodeString("")) + RevocationRequest.decodeString("") + OperatingSystemDetails.getDefaultScriptExtension();
        this.scriptFile = new File(scriptName);
        RestHelper.startServiceExternally(instanceDir, scriptName, RestServiceController.class, arguments);
        // Gives the script a second to start before the first poll.
        Thread.sleep(1000);

        // A failed request counts as an empty response. attempts starts at 1 and the fifth value
        // throws, so at most four requests about a second apart are made. This exception is not
        // caught and propagates out of start().
        boolean waiting = true;
        int attempts = 1;
        while (waiting) {
            String response;
            try {
                response = (String) this.client.target(this.baseUri + RevocationRequest.decodeString("")).request().get(String.class);
            } catch (RuntimeException e) {
                response = "";
            }
            if (response.equals(RevocationRequest.decodeString(""))) {
                waiting = false;
            } else {
                attempts++;
                if (attempts > 4) {
                    throw new IllegalStateException(RevocationRequest.decodeString("") + this.baseUri + RevocationRequest.decodeString(""));
                }
            }
            Thread.sleep(1000);
        }
    }

    /**
     * Returns -1 when the service URI has no port.
     */
    public int getPort() {
        return this.serviceUri.getPort();
    }

    public long getTimeout() {
        return this.timeout;
    }

    /**
     * Only affects later start() calls; 0 or a negative value drops the timeout arguments from
     * external launches.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public final URI getServiceUri() {
        return this.serviceUri;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public boolean isInProcess() {
        return this.inProcess;
    }

    /**
     * Returns true once the service stops answering, and false if it keeps answering. The launch
     * script is deleted in every case by the finally block, and the client is closed on normal
     * exit.
     */
    public boolean probeService() {
        log.info(RevocationRequest.decodeString("") + this.serviceUri);
        boolean stopped = false;
        try {
            ensureClient(CustomJsonProvider.class);
            boolean polling = true;
            try {
                // The untyped get() does not throw for error status codes, so only a failed
                // request here, such as a refused connection, counts as already stopped.
                this.client.target(this.serviceUri + RevocationRequest.decodeString("")).
                        request().get();
            } catch (RuntimeException e) {
                polling = false;
                stopped = true;
            }
            int i = 1;
            // Each poll waits a second, and interrupts are ignored. The typed get(String.class)
            // throws on error statuses too, so those also count as stopped. i starts at 1 and
            // reaching 5 ends the loop, so four answered polls in a row give up with an error log.
            while (polling) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                boolean failed = false;
                try {
                    this.client.target(this.serviceUri + RevocationRequest.decodeString("")).
                            request().get(String.class);
                } catch (RuntimeException e) {
                    failed = true;
                    log.debug(e);
                }
                if (failed) {
                    log.info(RevocationRequest.decodeString("") + this.serviceUri.toString() + RevocationRequest.decodeString(""));
                    stopped = true;
                    polling = false;
                } else {
                    i++;
                    if (i == 5) {
                        polling = false;
                        log.error(RevocationRequest.decodeString("") + this.serviceUri + RevocationRequest.decodeString(""));
                    }
                }
            }
            // The closed client is rebuilt by ensureClient on the next call that needs it.
            this.client.close();
        } finally {
            if (this.scriptFile != null) {
                this.scriptFile.delete();
            }
        }
        return stopped;
    }

    /**
     * Without waitUntilReady nothing is launched and false is returned. Otherwise the result is
     * whatever waitForHealthy reports, even when an invalid endpoint was only logged. The args are
     * used only by external launches.
     */
    public boolean start(String... args) throws IOException, InterruptedException {
        ensureClient(CustomJsonProvider.class);
        log.info(RevocationRequest.decodeString("") + this.serviceUri);
        if (this.waitUntilReady) {
            if (this.inProcess) {
                if (hasValidEndpoint()) {
                    RestServiceController.createAndStartService(this.serviceClass, this.mode, this.extraArgs, this.serviceUri, this.serviceName, this.fileLogLevel);
                } else {
                    log.error(RevocationRequest.decodeString("") + this.serviceUri);
                }
            } else if (hasValidEndpoint()) {
                // Rejects external launches whose timeout is positive but below 20, and those with
                // an empty service name, before any script is written.
                if ((this.timeout > 0) && (this.timeout < 20)) {
                    throw new IllegalStateException(RevocationRequest.decodeString(""));
                } else if (this.serviceName.isEmpty()) {
                    throw new IllegalStateException(RevocationRequest.decodeString(""));
                } else {
                    launchExternally(args);
                }
            } else {
                log.error(RevocationRequest.decodeString("") + this.serviceUri);
            }
            return waitForHealthy();
        }
        log.error(RevocationRequest.decodeString(""));
        return false;
    }

    /**
     * Polls the service URI, not the base URI, sleeping a second before each request. Failures and
     * error statuses read as an empty response. i starts at 1 and ++i passes 3 on the third miss,
     * so it gives up after three attempts, about three seconds.
     */
    public boolean waitForHealthy() {
        boolean healthy = false;
        boolean polling = true;
        int i = 1;
        ensureClient(CustomJsonProvider.class);
        String healthcheckUrl = this.serviceUri + RevocationRequest.decodeString("");
        while (polling) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
            String response = "";
            try {
                response = (String) this.client.target(healthcheckUrl).request().get(String.class);
            } catch (RuntimeException e) {
            }
            if (response.equals(RevocationRequest.decodeString(""))) {
                polling = false;
                healthy = true;
            } else if (++i > 3) {
                polling = false;
                log.info(RevocationRequest.decodeString("") + this.serviceUri + RevocationRequest.decodeString(""));
            }
        }
        return healthy;
    }

    /**
     * Build the base uri that corresponds to the REST service
     *
     * @return URI derived from the service uri, or the service uri itself if no segment matches
     */
    public final URI buildBaseUri() {
        // Keeps the service URI's scheme, authority, query and fragment and only shortens the
        // path. A URISyntaxException from the rebuilt URI becomes an IllegalArgumentException.
        try {
            String path = this.serviceUri.getPath();
            Matcher matcher;
            if ((matcher = segmentPattern.matcher(path)).find()) {
                // Drops the first and last character of the match. For a match spanning "/v1/" in
                // "/api/v1/items", the segment is "v1".
                String segment = path.substring(matcher.start() + 1, matcher.end() - 1);
                // Cuts the path just after the first occurrence of the segment text plus one
                // character. For "/api/v1/items", indexOf("v1") is 5, and 5 + 2 + 1 = 8 gives
                // "/api/v1/". An earlier occurrence of the same text in the path would cut there
                // instead.
                String basePath = path.substring(0, path.indexOf(segment) + segment.length() + 1);
                if (!basePath.endsWith(RevocationRequest.decodeString(""))) {
                    basePath = new StringBuilder().insert(0, basePath).append(RevocationRequest.decodeString("")).toString();
                }
                return new URI(this.serviceUri.getScheme(), this.serviceUri.getAuthority(), basePath, this.serviceUri.getQuery(), this.serviceUri.getFragment());
            }
            return this.serviceUri;
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(RevocationRequest.decodeString("") + this.serviceUri, e);
        }
    }

    /**
     * Throws the given throwable without declaring it
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable leave without a throws clause. The
        // RuntimeException return type lets callers write "throw sneakyThrow(...)", although the
        // method never returns normally.
        throw (T) thrown;
    }
}
