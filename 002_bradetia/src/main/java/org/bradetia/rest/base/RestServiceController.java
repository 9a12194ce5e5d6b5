/*
 * Runs REST services on embedded Grizzly HTTP servers, keeping one controller per port in a static
 * registry and one service per full URI inside each controller. A service is built by reflection
 * from a registered or fully qualified class name and given the parsed mode, config name and log
 * level. The first service on a port starts the server, with TLS unless the mode turns it off, and
 * later services are added to that server as further applications. Stopping the last service on a
 * port shuts its server down. main starts one service from command-line options, waits for Enter
 * or for the server to go away, then commits and stops every service on that controller.
 */
package org.bradetia.rest.base;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.ConsoleHandler;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.basic.BasicTestService;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.logging.LoggingSystem;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;

public class RestServiceController {

    /**
     * Only the two modes whose names end in NOTLS skip the TLS setup in startService.
     */
    public static enum MODE {

        DEBUG, DEBUG_NOTLS, DEBUG_NOAUTH, DEBUG_NOAUTH_NOTLS, PRODUCTION;
        /**
         * Matching ignores case, so "debug_notls" gives DEBUG_NOTLS. Any other name throws
         * IllegalArgumentException, and a null string fails in toUpperCase with a
         * NullPointerException.
         */
        public static MODE fromString(String modeStr) {
            switch (modeStr.toUpperCase()) {
                case "DEBUG":
                    return MODE.DEBUG;
                case "DEBUG_NOAUTH":
                    return MODE.DEBUG_NOAUTH;
                case "DEBUG_NOTLS":
                    return MODE.DEBUG_NOTLS;
                case "DEBUG_NOAUTH_NOTLS":
                    return MODE.DEBUG_NOAUTH_NOTLS;
                case "PRODUCTION":
                    return MODE.PRODUCTION;
            }
            throw new IllegalArgumentException("no such mode " + modeStr);
        }
    }
    private static final Logger log = Logger.getLogger(RestServiceController.class);
    /**
     * Maps a class's simple name to the class so --service can name a type without its package.
     * Entries here are checked before Class.forName is tried.
     */
    private static final Map<String, Class<? extends AbstractService>> serviceTypeMap = new HashMap<>();
    /**
     * Controllers are keyed only by port, so URIs that differ in host or path but share a port
     * resolve to the same controller and server.
     */
    private static final Map<Integer, RestServiceController> controllerMap;

    static {
        serviceTypeMap.put(BasicTestService.class.getSimpleName(), BasicTestService.class);
        controllerMap = new HashMap<>();
    }

    /**
     * A later type with the same simple name replaces the earlier entry.
     */
    public static void addServiceType(Class<? extends AbstractService> serviceType) {
        serviceTypeMap.put(serviceType.getSimpleName(), serviceType);
    }

    /**
     * Registering the same instance again changes nothing, while a different controller for a port
     * already in use is rejected with IllegalStateException.
     */
    private static RestServiceController registerController(RestServiceController rsc) {
        int port = rsc.getPort();
        RestServiceController matchingController = lookupController(port);
        if (matchingController == null) {
            controllerMap.put(port, rsc);
        } else if (matchingController != rsc) {
            throw new IllegalStateException("duplicate registration attempt for controller for port " + port);
        }
        return rsc;
    }

    public static RestServiceController lookupController(int port) {
        return controllerMap.get(port);
    }

    public static RestServiceController lookupController(URI baseURI) {
        return lookupController(baseURI, false);
    }

    public static RestServiceController lookupController(URI baseURI, boolean create) {
        // With create set, a missing controller is built and registered for the URI's port;
        // otherwise null is returned.
        RestServiceController rsc = controllerMap.get(baseURI.getPort());
        if (rsc == null && create) {
            rsc = createController(baseURI);
        }
        return rsc;
    }

    /**
     * returns the first service,  if any, found for the given URI.
     */
    public static AbstractService findService(URI uri) {
        // The controller is found by port alone and then asked for a matching service; null comes
        // back when either step finds nothing.
        return Optional.ofNullable(lookupController(uri))
                .map(rsc -> rsc.lookupService(uri)).orElse(null);
    }
    /**
     * creates a controller and registers it.  A second invocation of this method using the same port will throw an exception.
     */
    private static RestServiceController createController(URI baseURI) throws IllegalArgumentException {
        RestServiceController rsc = new RestServiceController(baseURI);
        registerController(rsc);
        return rsc;
    }
    private final URI serverBaseURI;
    private HttpServer server;
    private final int port;
    /**
     * Keyed by each service's full URI. An entry is added only after the service has started and
     * been prepared, and an empty map decides when the server is shut down.
     */
    private final Map<URI, AbstractService> serviceMap;
    private MODE defaultMode;

    private RestServiceController(URI baseURI)
            throws IllegalArgumentException {
        int uriPort = baseURI.getPort();
        // A URI without an explicit port reports -1 from getPort and is rejected here, so every
        // controller has a concrete port.
        if (uriPort < 1 || uriPort > 65535) {
            throw new IllegalArgumentException("invalid port " + uriPort + ", must be in range [1 .. 65535]");
        }
        this.port = uriPort;
        this.serverBaseURI = baseURI;
        this.server = null;
        this.serviceMap = new HashMap<>();
    }

    public HttpServer getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public MODE getMode() {
        return defaultMode;
    }

    /**
     * A read-only live view that changes as services are stopped, so callers that stop services
     * while iterating must copy it first.
     */
    public Collection<AbstractService> getServices() {
        return Collections.unmodifiableCollection(serviceMap.values());
    }
    
    /**
     * Only the first --mode pair counts, and its value is upper-cased before valueOf, so "--mode
     * debug" yields DEBUG. A missing option, or a --mode with no value after it, yields
     * PRODUCTION.
     */
    private static MODE parseModeFromArgs(String[] args) {
        Iterator<String> argIterator = Arrays.asList(args).iterator();
        String modeStr = MODE.PRODUCTION.name();
        while (argIterator.hasNext()) {
            String arg = argIterator.next();
            if (arg.equalsIgnoreCase("--mode") && argIterator.hasNext()) {
                modeStr = argIterator.next().toUpperCase();
                break;
            }
        }
        // An unknown name such as "fast" is logged and falls back to PRODUCTION rather than
        // failing startup.
        try {
            return MODE.valueOf(modeStr);
        } catch (IllegalArgumentException ex) {
            log.warn("invalid mode " + modeStr + " specified, using PRODUCTION mode");
        }
        return MODE.PRODUCTION;
    }

    /**
     * The short form -C must match case exactly, while --config ignores case. The first pair wins,
     * and null means no config name was given.
     */
    private static String parseConfigNameFromArgs(String[] args) {
        Iterator<String> argIterator = Arrays.asList(args).iterator();
        while (argIterator.hasNext()) {
            String arg = argIterator.next();
            if ((arg.equals("-C") || arg.equalsIgnoreCase("--config")) && argIterator.hasNext()) {
                return argIterator.next();
            }
        }
        return null;
    }
    
    private static Level parseLogLevelFromArgs(String[] args) {
        Iterator<String> argIterator = Arrays.asList(args).iterator();
        while (argIterator.hasNext()) {
            String arg = argIterator.next();
            if ((arg.equals("-l") || arg.equalsIgnoreCase("--logging")) && argIterator.hasNext()) {
                // The value is trimmed before conversion, and log4j turns a name it does not
                // recognise into DEBUG. WARN applies only when no -l or --logging pair is present.
                return Level.toLevel(argIterator.next().trim());
            }
        }
        return Level.WARN;
    }

    /**
     * Clears the server field after shutdown, which main's polling loop watches for. The
     * half-second pause that follows ignores interruption.
     */
    private void shutdownServer() {
        log.info("shutting down HTTP server " + serverBaseURI);
        server.shutdown();
        server = null;
        try {
            Thread.sleep(500);
        } catch (InterruptedException exc) {
            // Ignore it - actually, ok to ignore.
        }
    }

    private void startService(AbstractService service) throws IllegalStateException {
        // Duplicates are detected by full URI, so two services may share a base URI as long as
        // their full URIs differ.
        AbstractService registeredService = serviceMap.get(service.getFullURI());
        if (registeredService != null) {
            throw new IllegalStateException("a service " + registeredService + " is already registered for " + service.getBaseURI());
        }
        MODE mode = service.getMode();
        SSLEngineConfigurator sslEngineConfigurator = null;
        // In the NOTLS modes no security config is loaded, and the configurator stays null when it
        // is passed to the server start.
        boolean noTLS = mode == MODE.DEBUG_NOTLS || mode == MODE.DEBUG_NOAUTH_NOTLS;
        if (!noTLS) {
            try {
                service.loadSecurityConfig();
                sslEngineConfigurator = service.getSSLEngineConfigurator();

            } catch (IOException | URISyntaxException | GeneralSecurityException | RuntimeException ex) {
                throw new IllegalStateException("could not load config or sslEngineConfigurator", ex);
            }
        }
        try {
            // Only the first service on this controller decides how the server is built: its base
            // URI, mode, TLS configurator, thread count and HTTP log level. Later services are
            // only mounted at their full URI on the running server, so their own settings of that
            // kind are not applied to it.
            if (server == null) {
                server = JerseyOnGrizzlyController.startServer(service.getBaseURI(), service.getFullURI(),
                        service.createJerseyConfig(), mode, sslEngineConfigurator, 
                        service.getPreferredThreadCount(), service.getHttpLogLevel());
            } else {
                JerseyOnGrizzlyController.addApplication(server, service.getFullURI(), service.createJerseyConfig());
            }
            // The service is registered in serviceMap only after prepareService, so a service that
            // fails before that point is never put in the map.
            service.prepareService(server);
            serviceMap.put(service.getFullURI(), service);

        } catch (IOException | URISyntaxException | GeneralSecurityException | RuntimeException e) {
            // On failure the service is stopped and the error is rethrown as IllegalStateException
            // with the original cause.
            log.error("failed to start service " + service.getServiceName() + " (" + service.getFullURI() + ")", e);
            stopService(service);
            throw new java.lang.IllegalStateException("failed to starting service " + service.getFullURI(), e);
        }
    }

    /**
     * Synchronized on the controller. The service must report itself active, or
     * IllegalStateException is thrown before anything is changed.
     */
    public synchronized void stopService(AbstractService service) {
        if (!service.isActive()) {
            throw new java.lang.IllegalStateException("service is not active");
        }
        service.close();
        // The two-argument remove drops the entry only if it maps to this very instance, so
        // another service registered at the same URI stays in place.
        serviceMap.remove(service.getFullURI(), service);
        JerseyOnGrizzlyController.removeApplication(server, service.getFullURI());
        // Removing the last service shuts the server down and sets it to null, so the next
        // startService on this controller starts a fresh server.
        if (serviceMap.isEmpty()) {
            shutdownServer();
        }
    }

    public AbstractService lookupService(URI uri) {

        for (Map.Entry<URI, AbstractService> entry : serviceMap.entrySet()) {
            if (entry.getKey().getHost().equals("0.0.0.0")) {

                if (entry.getKey().normalize().getPath().equals(uri.normalize().getPath())) {
                    return entry.getValue();
                }

            } else if (entry.getKey().normalize().equals(uri.normalize())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static <T extends AbstractService> T createAndStartService(Class<T> serviceClass, MODE mode,
            String configName, URI serviceURI, String serverID, Level logLevel) {
        
        // Options arrive as typed arguments here. The server ID and URIs are assigned before the
        // controller is looked up, so the base URI is known, and any creation or start failure is
        // logged and rethrown as IllegalStateException.
        try {
            T service = createServiceInstance(serviceClass, mode, configName, logLevel);
            service.setServerID(serverID);
            service.assignFromURI(serviceURI);
            RestServiceController rsc = lookupController(service.getBaseURI(), true);
            rsc.startService(service);
            return service;
        } catch (SecurityException | IllegalArgumentException | IllegalStateException ex) {
            log.error(serviceClass.getSimpleName() + " " + serverID + " not could be instantiated", ex);
            throw new IllegalStateException(serviceClass.getSimpleName() + " " + serverID + " not could be instantiated", ex);
        }
    }
    /**
     * creates an instance of AbstractService using the specified parsed arguments, which may identify an existing controller or create one for 
     * the specified base URI on an arbitrary host.
     */
    public static AbstractService createService(String[] args) throws IllegalArgumentException, IllegalStateException {
        AbstractService service = null;

        // Mode, config name and log level are each read from the whole argument list, so their
        // position relative to --service does not matter.
        MODE mode = parseModeFromArgs(args);

        String configName = parseConfigNameFromArgs(args);
        
        Level logLevel = parseLogLevelFromArgs(args);
        
        // Only the first --service pair is used. The service also receives the full argument array
        // through processOptions to read its own options.
        Iterator<String> argIterator = Arrays.asList(args).iterator();
        while (argIterator.hasNext()) {
            String arg = argIterator.next();
            if (arg.equalsIgnoreCase("--service") && argIterator.hasNext()) {
                String serviceType = argIterator.next();
                final Class<AbstractService> serviceClass;

                try {
                    serviceClass = lookupServiceType(serviceType);
                } catch (ClassNotFoundException ex) {
                    throw new IllegalArgumentException("unknown service type " + serviceType);
                }

                service = createServiceInstance(serviceClass, mode, configName, logLevel);
                service.processOptions(args);
                break;
            }
        }
        // Also reached when --service is the last argument and has no value.
        if (service == null) {
            throw new IllegalArgumentException("no --service option was used to specify type of service");
        }
        RestServiceController rsc = lookupController(service.getBaseURI(), true);
        rsc.startService(service);
        return service;
    }
    /**
     * Looks up a service class based on its simple name or given name.
     */
    private static <T extends AbstractService> Class<T> lookupServiceType(String serviceType) throws ClassNotFoundException {
        Class<T> serviceClass = (Class<T>) serviceTypeMap.get(serviceType);
        if (serviceClass == null) {
            try {
                // A name absent from the registry is loaded with Class.forName, so it must be
                // fully qualified.
                serviceClass = (Class<T>) Class.forName(serviceType);
            } catch (ClassNotFoundException ex) {
                throw new ClassNotFoundException("unknown service class " + serviceType);
            }
        }
        return serviceClass;
    }
    /**
     * create an instance of the specified class.
     */
    private static <T extends AbstractService> T createServiceInstance(Class<T> serviceClass, MODE mode, 
            String configName, Level logLevel) throws IllegalArgumentException {
        Objects.requireNonNull(serviceClass, "no service class specified");
        try {
            // Requires a public constructor taking (MODE, String, Level), since getConstructor
            // finds only public ones. configName is null here when no config option was given.
            return serviceClass.getConstructor(MODE.class, String.class, Level.class).newInstance(mode, configName, logLevel);
        } catch (RuntimeException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException ex) {
            log.error("service not could be instantiated for " + serviceClass.getSimpleName(), ex);
            // The same failure is reported to both log4j and java.util.logging before it is
            // wrapped as IllegalArgumentException.
            java.util.logging.Logger.getLogger(RestServiceController.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
            throw new IllegalArgumentException("while creating service " + serviceClass.getSimpleName(), ex);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        LoggingSystem.setUp();

        boolean testMode = false;

        log.info("using " + TgFile.getTgRoot() + " as TGROOT");
        log.info("using " + TgFile.getSystemRoot() + " as TGSYS");
        log.info("using " + TgFile.getDatabaseSystemDir() + " as TGDBS");
        log.info("using " + TgFile.getUserRoot() + " as TGUSER");

        // -t and --test must match exactly. In test mode the services are neither committed nor
        // stopped when the wait ends.
        if (Arrays.asList(args).contains("-t") || Arrays.asList(args).contains("--test")) {
            testMode = true;
        }

        // Grizzly's HttpHandler logs through java.util.logging. Its logger is opened to every
        // level and detached from parent handlers, so its records go only to the console handler
        // added below.
        final java.util.logging.Logger l = java.util.logging.Logger.getLogger("org.glassfish.grizzly.http.server.HttpHandler");
        l.setLevel(java.util.logging.Level.ALL);
        l.setUseParentHandlers(false);

// Create and attach ConsoleHandler for the grizzly logs
        final ConsoleHandler ch = new ConsoleHandler();
        ch.setLevel(java.util.logging.Level.ALL);
        l.addHandler(ch);

        AbstractService service = null;
        try {
            // A failed start is only logged; service stays null and main returns without waiting.
            service = createService(args);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            log.error("failed to start service", ex);
        }

        final AtomicBoolean shutdown = new AtomicBoolean();
        if (service != null) {

            final AbstractService runningService = service;
            // Any input line, end of input on System.in, or a read error ends the wait.
            Thread c = new Thread(() -> {
                log.info(String.format("%s started using URI %s\nHit enter to stop it...",
                        runningService.getClass().getSimpleName(), runningService.getBaseURI()));
                try {
                    System.in.read();
                } catch (IOException ex) {
                }
                shutdown.set(true);
            });
            // As a daemon, the reader thread does not keep the JVM alive after main finishes.
            c.setDaemon(true);
            c.start();

            RestServiceController rsc = lookupController(service.getBaseURI());

            // Polls every half second until Enter is pressed or the server has been shut down,
            // which happens once every service on the controller has been stopped.
            while (rsc.getServer() != null && !shutdown.get()) {
                Thread.sleep(500);

            }
            if (!testMode) {
                log.info("shutting down...");
                commitAllServicesAndExit(rsc);
            }
        }
    }

    private static void commitAllServicesAndExit(RestServiceController rsc) {
        // All services are committed before any is stopped; stopping the last one shuts the server
        // down.
        rsc.getServices().forEach(s -> ((AbstractService) s).commit());
        // The services are copied first because stopService removes entries from the map behind
        // getServices, and removing while iterating that live view would throw
        // ConcurrentModificationException.
        Set<AbstractService> allServices = new HashSet<>();
        allServices.addAll(rsc.getServices());
        allServices.forEach(s -> rsc.stopService(s));
    }
}
