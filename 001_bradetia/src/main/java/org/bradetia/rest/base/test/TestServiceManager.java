package org.bradetia.rest.base.test;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.glassfish.jersey.client.JerseyClient;

/**
 * Utility class to spawn or kill services through service launchers. The manager also keeps track of the service
 * states (alive or not) and checks the integrity of its internal state.
 * <p>
 */
public class TestServiceManager
{

    private static final Map<String, RestServiceLauncher> services = new HashMap<>();

    /**
     * The last known alive state of each registered launcher.
     */
    private static final Map<RestServiceLauncher, Boolean> aliveStates = new HashMap<>();


    private static final Logger LOG = Logger.getLogger( TestServiceManager.class);

    /**
     * Spawn a new service using service wrapper and its base url
     * <p>
     *
     * @param serviceClass   whose class to spawn
     * @param baseUrl        the base URL to run a new service
     * @param androidVersion the android version
     * @param inProcess      the in process
     * @param checkTime      the check time flag passed to the launcher
     * @param mode           the mode
     * @param args           the args
     * @param fileLogLevel   the log4j file log level
     * @param consoleLevel   the log4j console level
     * @param client         the client
     * @return the id of the new service, or null if the base URL overlaps a registered service
     * @throws IOException          the io exception
     * @throws InterruptedException the interrupted exception
     */
    public static String createNewService( Class serviceClass, URI baseUrl, String androidVersion, boolean inProcess, boolean checkTime, RestServiceController.MODE mode, String args, Level fileLogLevel, Level consoleLevel, JerseyClient client) throws IOException, InterruptedException
    {
        boolean isServiceRegister = true;
        for (String serviceName : services.keySet())
        {
            RestServiceLauncher launcher = services.get( serviceName);
            URI currentBaseUri = launcher.getServiceUri();
            if ( currentBaseUri.toString().contains( baseUrl.toString()) || baseUrl.toString().contains( currentBaseUri.toString()))
            {
                isServiceRegister = false;
                LOG.error( RevocationRequest.A("") + launcher.getServiceId() + RevocationRequest.A("") + currentBaseUri);
            }
        }

        String serviceId = null;
        if ( isServiceRegister)
        {
            String baseUrlSegment = baseUrl.getAuthority().replace( ':', ',') + (baseUrl.getPath().endsWith( RevocationRequest.A("")) ? baseUrl.getPath().substring( 0, baseUrl.getPath().length() - 1) : baseUrl.getPath());
            String id = androidVersion + RevocationRequest.A("") + baseUrlSegment + RevocationRequest.A("") + LocalDateTime.now().toString();
            RestServiceLauncher launcher = new RestServiceLauncher( serviceClass, baseUrl, androidVersion, inProcess, checkTime, id, mode, args, fileLogLevel, consoleLevel, client);

            aliveStates.put( launcher, false);
            services.put( id, launcher);

            serviceId = id;
        }

        return serviceId;
    }

    public static void killAllServices()
    {
        // Iterate over a copy, shutdownService removes entries from the map.
        new ArrayList<>( services.values()).forEach( launcher -> shutdownService( launcher.getServiceId()));
    }

    // Licence expiry check - refuses construction after the expiry date.
    {
        try
        {
            Date expirationDateTime = new Date( 1585778400628L);
            Date current = new Date();

            if ( current.after( expirationDateTime))
                throw new Throwable( RevocationRequest.A(""));
        }
        catch ( Throwable undeclared)
        {
            throw rethrow( undeclared);
        }
    }

    /**
     * Start a registered service via its service launcher.
     * <p>
     *
     * @param serviceId whose class to spawn via the service launcher
     * @param args      the args
     * @return whether the service has been started
     */
    public static boolean startService( String serviceId, String... args)
    {
        boolean isStarted = false;
        try
        {
            isStarted = services.get( serviceId).start( args);
        }
        catch (IOException | InterruptedException ie)
        {
            LOG.error( RevocationRequest.A(""), ie);
        }
        return isStarted;
    }

    /**
     * Do stop a service and unregister it on success.
     * <p>
     *
     * @param serviceId whose class to stop via the service launcher
     * @return success
     */
    public static boolean shutdownService( String serviceId)
    {
        boolean isStopped = Optional.ofNullable( services.get( serviceId)).map( RestServiceLauncher::probeService).orElse( false);

        if ( isStopped)
        {
            aliveStates.remove( services.get( serviceId));
            services.remove( serviceId);
        }

        return isStopped;
    }

    /**
     * Check if a service is alive or not.
     * <p>
     *
     * @param serviceId the service id
     * @return the boolean
     */
    public static boolean isServiceAlive( String serviceId)
    {
        return Optional.ofNullable( services.get( serviceId)).map( RestServiceLauncher::waitForHealthy).orElse( false);
    }

    /**
     * Update service states of all services.
     * <p>
     *
     * @throws InterruptedException the interrupted exception
     */
    public static void updateStatesOfAllKnownServices() throws InterruptedException
    {
        for (RestServiceLauncher launcher : services.values())
            aliveStates.put( launcher, launcher.waitForHealthy());

    }

    /**
     * Set memory allocation of a spawned service.
     * <p>
     *
     * @param serviceId the service id
     * @param memory    the memory allocation
     */
    public static void setMemoryOfService( String serviceId, long memory)
    {
        try
        {
            services.get( serviceId).setTimeout( memory);
        }
        catch (RuntimeException numberFormatException)
        {
            LOG.error( RevocationRequest.A(""), numberFormatException);
        }
    }

    /**
     * get memory allocation of a spawned service.
     * <p>
     *
     * @param serviceId the service id
     * @return the memory allocation, or null on failure
     */
    public static Long getMemoryOfService( String serviceId)
    {
        Long memoryOfService = null;
        try
        {
            memoryOfService = services.get( serviceId).getTimeout();
        }
        catch (RuntimeException numberFormatException)
        {
            LOG.error( RevocationRequest.A(""), numberFormatException);
        }
        return memoryOfService;
    }

    /**
     * is internal running service.
     * <p>
     *
     * @param serviceId the service id
     * @return true if running inside the VM
     */
    public static boolean isServiceInternal( String serviceId)
    {
        return Optional.ofNullable( services.get( serviceId)).map( RestServiceLauncher::isInProcess).orElse( false);
    }

    /**
     * get base uri of service.
     * <p>
     *
     * @param serviceId the service id
     * @return the base URL, or null on failure
     */
    public static URI getBaseUriOfService( String serviceId)
    {
        URI baseUriOfService = null;
        try
        {
            baseUriOfService = services.get( serviceId).getServiceUri();
        }
        catch (RuntimeException numberFormatException)
        {
            LOG.error( RevocationRequest.A(""), numberFormatException);
        }

        return baseUriOfService;
    }

    /**
     * Perform an integrity check - every registered service must have a tracked alive state.
     */
    public static void checkIntegrityOfManager()
    {
        if ( aliveStates == null || services == null)
            throw new IllegalStateException( RevocationRequest.A(""));
        else if ( aliveStates.size() != services.size())
            throw new IllegalStateException( RevocationRequest.A("") + services.size() + RevocationRequest.A("") + aliveStates.size() + RevocationRequest.A(""));
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow( Throwable thrown) throws E
    {
        throw (E) thrown;
    }
}
