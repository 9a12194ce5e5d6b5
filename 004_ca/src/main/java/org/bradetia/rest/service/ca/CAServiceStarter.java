/*
 * Launches the CA. When the first argument equals a fixed keyword, main hands every argument to
 * the CA shell. Otherwise it registers the CA service type and starts the REST controller with two
 * fixed arguments prepended. Alongside, a background thread waits five seconds, finds the service
 * by the URI given on the command line, loads its security configuration and deploys the CSR entry
 * servlet on that service's HTTP server. The constructor, main and that thread each throw once the
 * same fixed cut-off instant has passed.
 */
package org.bradetia.rest.service.ca;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.Servlet;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.ca.expiry.ExpiryGuard;
import org.bradetia.rest.service.ca.cashell.CAShell;
import org.bradetia.rest.service.ca.vaadin.CSREntryServlet;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.servlet.ServletRegistration;
import org.glassfish.grizzly.servlet.WebappContext;

public class CAServiceStarter
{
    private static final Logger logger = Logger.getLogger(CAServiceStarter.class);

    @SneakyThrows
    public CAServiceStarter()
    {
        // refuses to run after the built-in expiry date
        Date expiry = new Date(1585778400574L);
        if(new Date().after(expiry))
        {
            throw new Throwable(ExpiryGuard.decodeString(""));
        }
    }

    public static URI getUri(String[] args)
    {
        // Stays null when no argument matches the keyword. If several match, the loop keeps going
        // and the last one wins.
        URI uri = null;
        for(int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if(ExpiryGuard.decodeString("").equals(arg))
            {
                try
                {
                    // The value is the argument after the keyword, so the keyword must not be
                    // last. A substring replacement and a suffix appended when missing normalise
                    // it.
                    String uriString = args[i + 1].replace(ExpiryGuard.decodeString(""), ExpiryGuard.decodeString(""));
                    if(!uriString.endsWith(ExpiryGuard.decodeString("")))
                    {
                        uriString += ExpiryGuard.decodeString("");
                    }
                    
                    uri = new URI(uriString);
                }
                catch(URISyntaxException ex)
                {
                    // A malformed URI is reported as IllegalArgumentException, without the parse
                    // cause.
                    throw new IllegalArgumentException(ExpiryGuard.decodeString(""));
                }
            }
        }

        return uri;
    }
    @SneakyThrows
    public static void main(String[] args) throws IOException, InterruptedException
    {
        // refuses to run after the built-in expiry date
        Date expiry = new Date(1585778400574L);
        if(new Date().after(expiry))
        {
            throw new Throwable(ExpiryGuard.decodeString(""));
        }

        List<String> argsList;
        // Only the first argument is tested, and an empty argument array takes the controller
        // path.
        if(args != null && args.length > 0 && args[0].equals(ExpiryGuard.decodeString("")))
        {
            CAShell.main(args);
            return;
        }
        else
        {
            // A mutable copy is needed because two fixed entries go in at indexes 0 and 1, ahead
            // of the user's arguments. The background thread still receives the untouched original
            // args.
            argsList = new ArrayList<>(Arrays.asList(args));

            argsList.add(0, ExpiryGuard.decodeString(""));
            argsList.add(1, ExpiryGuard.decodeString(""));
        }


        Thread thread = new Thread()
        {
            {
                // This instance initializer runs when the thread object is constructed, before
                // start, so an expired run fails before any servlet work begins.
                Date threadExpiry = new Date(1585778400574L);
                if(new Date().after(threadExpiry))
                {
                    throw new Throwable("");
                }
            }

            @Override
            public void run()
            {
                deployCSRVaadin(args);
            }

        };

        thread.start();

        // The CA class must be registered before the controller's main runs, so that the
        // controller can create the service.
        RestServiceController.addServiceType(CAService.class);
        RestServiceController.main(argsList.toArray(new String[argsList.size()]));

        // main waits for the servlet thread only after the controller's main has returned.
        thread.join();
    }


    public static void deployServlet(HttpServer server, Servlet servlet, String contextRoot, String servletPath)
    {
        // Grizzly's WebappContext takes a display name and then a context path, so servletPath
        // becomes the name and contextRoot the path.
        WebappContext context = new WebappContext(servletPath, contextRoot);

        ServletRegistration registration = context.addServlet(ExpiryGuard.decodeString(""), servlet);

        registration.addMapping(new String[]{ExpiryGuard.decodeString("")});

        context.deploy(server);
    }

    public static void deployCSRVaadin(String[] args)
    {
        try
        {
            // This fixed delay gives the controller on the main thread time to create the service.
            // No other synchronisation orders the two threads.
            Thread.sleep(5000);
            AbstractService service = RestServiceController.findService(getUri(args));
            try
            {
                // Security configuration is loaded before the servlet is attached, and its
                // failures become IllegalStateException.
                service.loadSecurityConfig();
            }
            catch(URISyntaxException | GeneralSecurityException ex)
            {
                throw new IllegalStateException(ExpiryGuard.decodeString(""), ex);
            }
            HttpServer server = service.getServer();

            // The cast assumes the service registered at that URI is a CAService.
            Servlet servlet = new CSREntryServlet((CAService)service);

            deployServlet(server, servlet, ExpiryGuard.decodeString(""), ExpiryGuard.decodeString(""));
            
            // The server is started only after the servlet context is deployed on it.
            server.start();
        }
        catch(IOException | InterruptedException ex)
        {
            // IO failures and an interrupted sleep end the thread as IllegalArgumentException,
            // with the cause kept.
            throw new IllegalArgumentException(ExpiryGuard.decodeString(""), ex);
        }
    }
}
