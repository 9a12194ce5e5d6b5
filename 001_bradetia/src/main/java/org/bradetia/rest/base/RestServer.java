/*
 * Creates a Grizzly HTTP server for a URL, plain or with TLS depending on the mode, and caps its
 * transport at four selector runners and four worker threads. It can mount a Jersey application
 * under a context path, registers a shutdown hook, then starts the server. addApplication and
 * removeApplication build the context path from a URI in the same way, so a path mounted by one
 * can be found by the other. The private constructor throws once the current time is past the
 * fixed expiry.
 */
package org.bradetia.rest.base;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;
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

public class RestServer {

    private static final Logger log = Logger.getLogger(RestServer.class);

    private RestServer() throws Throwable {
        // refuses to run after a fixed expiry date
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw new Throwable(RevocationRequest.decode(""));
        }
    }

    /**
     * Starts GrizzlyHttpServer with a specific URL.
     *
     * Do not include path of application in the specified URL, e.g. "https://localhost:4545". If starting the server fails, the error is logged and the server is returned anyway.
     *
     * @param url URL of the server
     * @param applicationPath Path to the application, will be appended to "url" parameter
     * @param rc optional config for GrizzlyHttpServer
     * @param mode app mode
     * @param sslConfigurator SSL config for GrizzlyHttpServer, used unless the mode disables TLS
     * @param threadMultiplier not used
     * @param logLvl level for java.util.logging
     * @return GrizzlyHttpServer
     */
    public static HttpServer startServer(URI url, URI applicationPath, ResourceConfig rc, RestServiceController.MODE mode, SSLEngineConfigurator sslConfigurator, int threadMultiplier, Level logLvl) throws IOException {
        // Only the global java.util.logging logger gets the converted level, not the root logger
        // or its handlers.
        java.util.logging.Logger.getGlobal().setLevel(org.bradetia.util.logging.Level.toJavaLoggingLevel(logLvl));
        HttpServer httpServer = null;

        // TLS is skipped only for the two DEBUG no-TLS modes; any other mode, including a null
        // one, takes the TLS branch and uses sslConfigurator.
        final boolean disableSsl = mode == RestServiceController.MODE.DEBUG_NOAUTH_NOTLS || mode == RestServiceController.MODE.DEBUG_NOTLS;
        if (disableSsl) {
            try {
                // The false argument creates the server without starting it, so the listener and
                // handlers can be configured before start() below.
                httpServer = GrizzlyHttpServerFactory.createHttpServer(url, false);
            } catch (Exception e) {
                log.error(RevocationRequest.decode("") + url, e);
                throw e;
            }
        } else {
            try {
                // No container is attached, secure is true with sslConfigurator, and the server is
                // again left unstarted.
                httpServer = GrizzlyHttpServerFactory.createHttpServer(url, (GrizzlyHttpContainer) null, true, sslConfigurator, false);
            } catch (Exception e) {
                // Creation failures are logged and rethrown, while failures of start() further
                // down are only logged.
                log.error(RevocationRequest.decode("") + url, e);
                throw e;
            }
        }

        // Lets encoded slashes in request paths reach the handler instead of being rejected.
        httpServer.getHttpHandler().setAllowEncodedSlash(true);

        // The listener is looked up by a decoded name, and a null result would fail on the next
        // line.
        final NetworkListener NetwokListener = httpServer.getListener(RevocationRequest.decode(""));
       final TCPNIOTransport tcpNioTransport = NetwokListener.getTransport();

        // Core and max pool size are both 4, so the worker pool is fixed at four threads whatever
        // the machine.
        tcpNioTransport.setSelectorRunnersCount(4);
        final ThreadPoolConfig workerThreadPoolConfig = tcpNioTransport.getWorkerThreadPoolConfig();
        workerThreadPoolConfig.setCorePoolSize(4);
        workerThreadPoolConfig.setMaxPoolSize(4);

        // The application is mounted only when rc is given, and applicationPath must then be
        // non-null or requireNonNull throws.
        if (rc != null) {
            addApplication(httpServer, Objects.requireNonNull(applicationPath), rc);
        }

        // The hook is registered before start(), so shutdownNow still runs at JVM exit even if
        // starting fails.
        Runtime.getRuntime().addShutdownHook(new Thread(httpServer::shutdownNow));

        try {
            httpServer.start();
            log.info(RevocationRequest.decode("") + url);
        } catch (IOException | RuntimeException e) {
            // The extra decoded segment is added to the message only when TLS is on.
            log.error(RevocationRequest.decode("") + (disableSsl ? "" : RevocationRequest.decode("")) + RevocationRequest.decode("") + url, e);
        }

        return httpServer;
    }

    public static void addApplication(HttpServer httpServer, URI applicationPath, ResourceConfig rc) {
        // If the provider yields no container, nothing is registered and nothing is logged.
        GrizzlyHttpContainer gm = (GrizzlyHttpContainer) new GrizzlyHttpContainerProvider().createContainer(GrizzlyHttpContainer.class, rc);
        ServerConfiguration config = httpServer.getServerConfiguration();
        if (gm != null) {
            // The path from the URI gets a decoded pattern replacement, and its last character is
            // removed when it ends with a decoded suffix.
            String s = applicationPath.getPath().replaceAll(RevocationRequest.decode(""), RevocationRequest.decode(""));
            if (s.endsWith(RevocationRequest.decode(""))) {
                s = s.substring(0, s.length() - 1);
            }
            log.info(RevocationRequest.decode("") + s);
            config.addHttpHandler(gm, HttpHandlerRegistration.builder().contextPath(s).build());
        }
    }

    public static void removeApplication(HttpServer httpServer, URI applicationPath) {
        ServerConfiguration config = httpServer.getServerConfiguration();
        // Uses the same derivation as addApplication so the same URI yields the same context path.
        String s = applicationPath.getPath().replaceAll(RevocationRequest.decode(""), RevocationRequest.decode(""));
        if (s.endsWith(RevocationRequest.decode(""))) {
            s = s.substring(0, s.length() - 1);
        }
        boolean found = false;
        Map<HttpHandler, HttpHandlerRegistration[]> handlersWithMapping = config.getHttpHandlersWithMapping();
        for (Map.Entry<HttpHandler, HttpHandlerRegistration[]> entry : handlersWithMapping.entrySet()) {
            for (HttpHandlerRegistration handlerOptions : entry.getValue()) {
                if (handlerOptions.getContextPath().equalsIgnoreCase(s)) {
                    found = config.removeHttpHandler(entry.getKey());
                    // break leaves only the inner loop, so every handler with a matching
                    // registration is removed, and found holds the removal result of the last
                    // match.
                    break;
                } else if ((handlerOptions.getContextPath() + handlerOptions.getUrlPattern()).toLowerCase().startsWith(s.toLowerCase())) {
                    found = config.removeHttpHandler(entry.getKey());
                    break;
                }
            }
        }
        // When nothing matched, the error is logged but no exception is thrown.
        if (found) {
            log.info(RevocationRequest.decode("") + s + RevocationRequest.decode(""));
        } else {
            log.error(RevocationRequest.decode("") + s + RevocationRequest.decode(""));
        }
    }
}
