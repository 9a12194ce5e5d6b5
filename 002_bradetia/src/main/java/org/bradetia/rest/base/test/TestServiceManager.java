package org.bradetia.rest.base.test;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.glassfish.jersey.client.JerseyClient;

/**
 *
 * simple service manager registry that is meant for (automated) testing only.
 * Stores a list of started services (sub-URI, memory used for startup,
 * and state (running etc.) including information to create or kill the services at will.
 *
 * This class is meant to make the test cases for any REST service look the same in this version.
 * The basic getters know URIS etc. They just pass the URIs.
 *
 */
public class TestServiceManager {

    /**
     * the log.
     */
    private static final Logger log = Logger.getLogger(TestServiceManager.class);

    /**
     * maps a service id to the service instance.
     */
    private static final Map<String, TestService> idToServiceMap = new HashMap<>();

    /**
     * maps a service instance to a state (true, false).
     * TRUE means "running", false means "not running".
     */
    private static final Map<TestService, Boolean> serviceStateMap = new HashMap<>();


    /**
     * creates a new service.
     *
     * @param serviceClass - class of REST service to be used.
     * @param serviceURI - the {@link TestService#serviceURI}.
     * @param serverId - the internal id to be used for this {@link TestService#serverId}.
     * @param internal - TRUE for an internal service. (then local also must be true!) FALSE: a remote service.
     * @param local - TRUE if service runs locally. FALSE: a remote service.
     *
     * @param mode - the MODE the service should run in.
     * @param configName - optional name of config resource to use
     * @param logLevel optionally override default log level of service (otherwise info.)
     * @param httpLogLevel http log level. if null, then this is the same at logLevel.
     * @param customClient a custom client to use. leave null to use a default one.
     * @return the id of the newly created service - or null if service could not be started.
     * @throws IOException for problems during service instantiation.
     * @throws InterruptedException - if one of the threads is interrupted.
     */
    public static String createNewService(
            Class serviceClass, URI serviceURI, String serverId, boolean internal, boolean local,
            RestServiceController.MODE mode, String configName, Level logLevel, Level httpLogLevel,
            JerseyClient customClient) throws IOException, InterruptedException {
        // check uri
        boolean ok = true;
        for (String id : idToServiceMap.keySet()) {
            TestService service = idToServiceMap.get(id);
            URI uriOfService = service.getServiceURI();
            //check if either of the to contains each other. if so - reject.
            if (uriOfService.toString().contains(serviceURI.toString())
                    || serviceURI.toString().contains(uriOfService.toString())) {
                ok = false;
                log.error("Cannot start service because baseUri interferes with service " + service.getId()
                        + "'s base URI " + uriOfService);
            }
        }

        String serviceId = null;
        // A rejected URI registers nothing and returns null.
        if (ok) {
            //uri is OK, thus add service
            //create service id:
            String idFromURI = serviceURI.getAuthority().replace(':', ',')
                    + (serviceURI.getPath().endsWith("/")
                    ? serviceURI.getPath().substring(0, serviceURI.getPath().length() - 1)
                    : serviceURI.getPath());
            serviceId = serverId + "@" + idFromURI + "#" + LocalDateTime.now().toString();

            //create service instance
            TestService newService = new TestService(serviceClass, serviceURI, serverId, internal, local, serviceId,
                    mode,configName, logLevel, httpLogLevel, customClient);
            // TestService does not override equals or hashCode, so the state map is keyed by
            // instance identity. Every service is registered in both maps.
            serviceStateMap.put(newService, false);
            idToServiceMap.put(serviceId, newService);
        }
        return serviceId;
    }



    /**
     * updates the state of all known services, so that method calls of {@link #isServiceAlive(String)} return the most likely state.
     *
     * @throws InterruptedException - if one of the threads is interrupted.
     */
    public static void updateStatesOfAllKnownServices() throws InterruptedException {
        for (TestService service : idToServiceMap.values()) {
            // Each isRunning call waits at least 1 s, and about 3 s for a service that does not
            // answer, so this grows with the number of services.
            serviceStateMap.put(service, service.isRunning());
        }
    }

    /**
     * kills all known services registered in map.
     */
    public static void killAllServices() {
        // iterate over a copy, as shutting down removes services from the map
        new ArrayList<>(idToServiceMap.values()).forEach(service -> shutdownService(service.getId()));
    }

    /**
     * checks if the maps in this manager are logically consistent, i.e.
     * same size, both not null.
     */
    public static void checkIntegrityOfManager() {
        if (serviceStateMap != null && idToServiceMap != null) {
            // Both maps are filled together in createNewService and emptied together in
            // shutdownService, so their sizes match while only those methods change them.
            if (serviceStateMap.size() != idToServiceMap.size()) {
                throw new IllegalStateException("Internal id and state map differ in size: idmap="
                        + idToServiceMap.size() + ", stateMap=" + serviceStateMap.size()
                        + ". This should not happen and will lead to unexpected service"
                        + " management behaviour.");
            }
        } else if (serviceStateMap == null || idToServiceMap == null) {
            throw new IllegalStateException("One of the internal service id and state maps is null while the other"
                    + "one exists. This should not happen and will lead to unexpected service management behaviour.");
        }
    }


    /**
     * starts a service.
     *
     * @param id - the service id of the service.
     * @param args - optional string arguments used during start if given. If so,
     *             these arguments will be used instead of anything defined otherwise. Can be null.
     * @return true if service is running or was started, otherwise false.
     */
    public static boolean startService(String id, String... args) {
        boolean running = false;
        try {
            // The id must be registered. An unknown id throws NullPointerException, which is not
            // caught here.
            running = idToServiceMap.get(id).start(args);
        } catch (IOException | InterruptedException ex) {
            log.error("Could not start service. ", ex);
        }
        return running;
    }

    /**
     * shuts the specified service down.
     *
     * @param id - the id of the service.
     * @return true if service was shutdown by this call, otherwise false
     *         (means: service is unknown or no shutdown could be performed).
     */
    public static boolean shutdownService(String id) {
        // An unknown id gives false without any request.
        boolean ok = Optional.ofNullable(idToServiceMap.get(id)).map(TestService::shutDown).orElse(false);
        if (ok) {
            // The state entry is removed first, because it is looked up through the id map entry
            // removed on the next line. A failed shutdown keeps both entries.
            serviceStateMap.remove(idToServiceMap.get(id));
            idToServiceMap.remove(id);
        }
        return ok;
    }

    /**
     * checks if given service id is alive.
     * If it is unknown, it is regarded as NOT alive.
     *
     * @param id - the service id of the service.
     * @return true if service is alive, false otherwise.
     */
    public static boolean isServiceAlive(String id) {
        // This pings live and does not update serviceStateMap.
        return Optional.ofNullable(idToServiceMap.get(id)).map(TestService::isRunning).orElse(false);
    }

    /**
     * checks if given service id is an internal service.
     * If it is unknown, it is regarded as NOT internal.
     *
     * @param id - the service id of the service.
     * @return true if service is internal, false otherwise.
     */
    public static boolean isServiceInternal(String id) {
        return Optional.ofNullable(idToServiceMap.get(id)).map(TestService::isInternal).orElse(false);
    }

    /**
     * retrieves the baseURI of the service.
     *
     * @param id - the service id of the service.
     * @return URI - the {@link URI} of the service, or null for unknown services or service uris.
     */
    public static URI getBaseUriOfService(String id) {
        URI baseUri = null;
        // Returns the service URI as given at creation, not the URI cut at the version element.
        // Unknown ids log an error and return null.
        try {
            //gets the service with given id and tries to retrieve its uri.
            baseUri = idToServiceMap.get(id).getServiceURI();
        } catch (RuntimeException ex) {
            //NPE or similar
            log.error("Could not perform check. ", ex);
        }
        return baseUri;
    }

    /**
     * retrieves the memory-size of the service as was given during creation.
     *
     * @param id - the service id of the service.
     * @return long - the memory.
     */
    public static Long getMemoryOfService(String id) {
        Long mem = null;
        try {
            // Unknown ids log an error and return null instead of a number.
            mem = idToServiceMap.get(id).getMemory();
        } catch (RuntimeException ex) {
            //NPE or similar
            log.error("Could not perform check. ", ex);
        }
        return mem;
    }

    /**
     * sets the memory used to start the service with the given id.
     * @param id the id of the service
     * @param memory the memory to use in Megabyte
     */
    public static void setMemoryOfService(String id, long memory) {
        try {
            // This only affects the next start. An unknown id is logged and ignored.
            idToServiceMap.get(id).setMemory(memory);
        } catch (RuntimeException ex) {
            log.error("Could not set memory.", ex);
        }
    }
}
