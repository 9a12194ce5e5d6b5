/*
 * Builds Grizzly HTTP or HTTPS servers that host Jersey applications, and mounts or unmounts those
 * applications by context path. startServer creates the server unstarted, tunes it, optionally
 * mounts one application through addApplication, registers a JVM shutdown hook and only then
 * starts it. addApplication and removeApplication normalize a URI path the same way, collapsing
 * repeated slashes and dropping one trailing slash, so the URI used to add an application also
 * finds it for removal.
 */
package org.bradetia.rest.base;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.glassfish.grizzly.http.server.HttpHandler;
import org.glassfish.grizzly.http.server.HttpHandlerRegistration;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.http.server.ServerConfiguration;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainerProvider;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Helper-class for administration of one or more Grizzly-HttpServer with Jersey as hosting services 
 *
 */
public class JerseyOnGrizzlyController{
	
	private static final Logger log = Logger.getLogger(JerseyOnGrizzlyController.class);
	
	private JerseyOnGrizzlyController() {
	}

	public static HttpServer startServer(URI baseURI, URI serviceURI, ResourceConfig rc, RestServiceController.MODE mode
			, SSLEngineConfigurator sslEngineConfigurator, int preferredThreadCount, Level httpLogLevel) throws IOException {
		java.util.logging.Level httpJavaLogLevel = org.bradetia.util.logging.Level.toJavaLoggingLevel(httpLogLevel);
		java.util.logging.Logger.getGlobal().setLevel(httpJavaLogLevel);
        HttpServer server = null;
        // Only the two DEBUG no-TLS modes give plain HTTP; every other mode, including a null
        // mode, takes the HTTPS branch with sslEngineConfigurator.
        boolean noTLS = mode == RestServiceController.MODE.DEBUG_NOTLS || mode == RestServiceController.MODE.DEBUG_NOAUTH_NOTLS;
        if (noTLS) {
        	try {
        		// The false argument creates the server without starting it, so the settings below
        		// apply before start.
        		server = GrizzlyHttpServerFactory.createHttpServer(baseURI, false);
        	} catch (Exception e) {
				log.error("failure setting up HTTP server at " + baseURI, e);
				throw e;
			}    		
        }
        else {
        	try {
        		// No Jersey container, secure listener, given SSL configurator, no auto-start;
        		// applications are mounted later via addApplication.
        		server = GrizzlyHttpServerFactory.createHttpServer(baseURI, (GrizzlyHttpContainer) null, true, sslEngineConfigurator, false);
        	} catch (Exception e) {
				log.error("failure setting up HTTPS server at " + baseURI, e);
				throw e;
			}
        }
        // handle encoded slashes (encoded as %2f and %2F)
        server.getHttpHandler().setAllowEncodedSlash(true);

        // adjust transport to allow for more worker threads to be used;
        // adjust selector and worker pool sizes explicitly
        NetworkListener netL = server.getListener("grizzly");
        TCPNIOTransport transport = netL.getTransport();
        transport.setSelectorRunnersCount(4);
        ThreadPoolConfig wtConfig = transport.getWorkerThreadPoolConfig();
        // Equal core and max sizes fix the worker pool at exactly four threads.
        wtConfig.setCorePoolSize(4); 
        wtConfig.setMaxPoolSize(4);
        
        // A null rc starts an empty server; otherwise a null serviceURI makes requireNonNull throw
        // before anything is mounted.
        if (rc != null) {
        	addApplication(server, Objects.requireNonNull(serviceURI), rc);
        }
        
        // register hook for stopping grizzly-server on JVM exit
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));

        try {
        	// Binding happens only here, after TLS, thread and handler settings are in place.
        	server.start();
        	log.info("started HTTP server at " + baseURI);
        }
        catch (IOException | RuntimeException ex) {
        	log.error("failure starting HTTP" + (noTLS ? "" : "S") + " server at " + baseURI, ex);
        	throw ex;
		}
        return server;
	}

	/**
	 * Wraps the ResourceConfig in a Jersey container and registers it under the normalized context
	 * path; a null container is silently skipped.
	 */
	public static void addApplication(HttpServer server, URI uri, ResourceConfig configuration) {
		GrizzlyHttpContainer handler = new GrizzlyHttpContainerProvider().createContainer(GrizzlyHttpContainer.class, configuration);
		ServerConfiguration config = server.getServerConfiguration();
		if (handler != null) {
			String path = uri.getPath().replaceAll("/{2,}", "/");
			// Example: "/api//v1/" collapses to "/api/v1/" and then becomes "/api/v1"; a bare "/"
			// becomes the empty root context path.
			String contextPath = (path.endsWith("/") 
					? path.substring(0, path.length()-1) // strip a trailing slash from the context-path
							: path);
			log.info("adding application for " + contextPath);
			config.addHttpHandler(handler, 
					HttpHandlerRegistration.builder().contextPath(contextPath).build());
		}
	}

	public static void removeApplication(HttpServer server, URI uri) {
		ServerConfiguration config = server.getServerConfiguration();
		String path = uri.getPath().replaceAll("/{2,}", "/");
		String contextPath = (path.endsWith("/") 
				? path.substring(0, path.length()-1) // strip a trailing slash from the context-path
						: path);
		boolean removed = false;
		Map<HttpHandler, HttpHandlerRegistration[]> httpHandlersWithMapping = config.getHttpHandlersWithMapping();
		for (Map.Entry<HttpHandler, HttpHandlerRegistration[]> entry : httpHandlersWithMapping.entrySet()) {
			HttpHandlerRegistration[] registrations = entry.getValue();
			// The label sits on this inner loop, so break ends only the current handler's check;
			// later handlers are still scanned and may also be removed.
			outer:
			for (HttpHandlerRegistration registration : registrations) {
				if (registration.getContextPath().equalsIgnoreCase(contextPath)) {
					removed = config.removeHttpHandler(entry.getKey());
					break outer;
				}	
				else if ((registration.getContextPath() + registration.getUrlPattern()).toLowerCase().startsWith(contextPath.toLowerCase() + "/")) {
					removed = config.removeHttpHandler(entry.getKey());
					break outer;
				}	
			}
		}
		// Reflects only the last matching removal, and stays false when nothing matched.
		if (removed) {
			log.info("service/application " + contextPath + " was successfully removed");
		}
		else {
			log.error("service/application " + contextPath + " could not be removed (not registered?)");			
		}
	}
}
