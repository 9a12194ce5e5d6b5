/*
 * Base for REST clients that each talk to one service root. A static registry maps normalized
 * service URIs to clients. Through it, lookupClient and getInstance hand out one shared client per
 * root, and create a subclass reflectively through its (URI, SslConfigurator) constructor when
 * none is registered. Each instance builds a Jersey client with JSON providers and optional TLS,
 * and tags posted payloads with a generated source string. Its GET, POST and DELETE helpers unwrap
 * the Resource envelope that the service returns. close releases the Jersey client and drops its
 * registry entry, so a later lookup builds a fresh instance.
 */
package org.bradetia.rest.client;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestSecurity;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.deserialization.DeserializationConfig;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.util.CollectionsHelper;
import org.glassfish.jersey.SslConfigurator;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;

/**
 *
 * @param <T> The subclass type
 */
public abstract class AbstractClient<T extends AbstractClient> extends RestSecurity {

    private final static Logger log = Logger.getLogger(AbstractClient.class);

    /**
     * Generated by getNewSource at construction and passed into every ResourceWrapper that the
     * post methods build.
     */
    private final String source;

    public static enum State {
        active, closed;
    }

    /**
     * Registry keyed by service URI ending in '/'; getInstance fills it and close removes the
     * entry.
     */
    private final static Map<URI, AbstractClient> uri2clientMap = new HashMap<>();
    /**
     * Weak keys: an entry disappears once nothing else holds the source string, so a lookup by
     * source can miss even while the client is alive.
     */
    private final static Map<String, AbstractClient> source2ClientMap = new WeakHashMap<>();

    /**
     * Links a source string to a client, so lookupClient can later reuse that client's SSL
     * settings for links that carry the same source.
     */
    public static void associate(String source, AbstractClient client) {
        source2ClientMap.put(source, client);
    }

    /**
     * Returns null when the source was never associated or its entry has been collected.
     */
    public static AbstractClient findClientBySource(String source) {
        return source2ClientMap.get(source);
    }

    /**
     *
     * @param clientClass : required
     * @param uri : required
     * @param subPathStart : required
     * @param source : nullable
     * @param service : nullable
     * @return found, or created, client
     * @throws IllegalArgumentException : If the URI does not contain the sub path, or no client can be found and no client can be instantiated
     */
    public static <T extends AbstractClient> T lookupClient(
            Class<T> clientClass,
            URI uri,
            String subPathStart,
            String source,
            AbstractService service // may be null
    )
            throws IllegalArgumentException {
        // Wraps the sub path in single slashes and collapses repeated slashes, e.g. 'api' and
        // '/api/' both become '/api/'; an empty or '/' sub path becomes '/', which makes the whole
        // URI the service root.
        String subPath = ("/" + subPathStart + "/").replaceAll("/{2,}", "/");
        int indexOfSubPath = subPath.equals("/") ? uri.toString().length() : uri.toString().indexOf(subPath);
        if (indexOfSubPath < 0) {
            throw new IllegalArgumentException("URI " + uri + " does not contain sub path starting with " + subPathStart);
        }
        URI serviceURI;
        try {
            // The trailing slash matches the key form that getInstance stores.
            serviceURI = new URI(uri.toString().substring(0, indexOfSubPath) + "/");
            serviceURI.normalize();
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("invalid service URI " + uri.toString().substring(0, indexOfSubPath));
        }
        // A registered client for the root is returned as it is, whatever its class; clientClass
        // only matters when a client must be created.
        AbstractClient client = uri2clientMap.get(serviceURI);
        if (client == null) {
            if (log.isDebugEnabled()) {
                log.debug("lookup client for " + serviceURI + " did not match any client via URI, registered clients are: " + CollectionsHelper.formatAsColumns(uri2clientMap));
            }
            // SSL settings come from the client behind the source if it is still known, else from
            // the given service, else none, which gives a client without its own SSL context.
            AbstractClient originatingClient = findClientBySource(source);
            SslConfigurator sslConf;
            if (originatingClient == null) {
                if (service == null) {
                    sslConf = null;
                } else {
                    sslConf = service.getSslConfigurator();
                }
            } else {
                sslConf = originatingClient.getSslConfigurator();
            }
            return getInstance(clientClass, serviceURI, sslConf);
        }
        return (T) client;
    }

    protected static <T extends AbstractClient> T getInstance(Class<T> clientClass, URI serviceURI, SslConfigurator sslConfigurator) throws IllegalArgumentException, IllegalStateException {
        serviceURI = serviceURI.normalize();
        if (!serviceURI.toString().endsWith("/")) {
            try {
                serviceURI = new URI(serviceURI.toString() + "/");
            } catch(URISyntaxException ex) {
                throw new IllegalStateException("cannot construct a standardized URI from "+serviceURI);
            }
        }
        log.info("get client instance " + clientClass.getSimpleName() + " " + serviceURI);
        AbstractClient client = uri2clientMap.get(serviceURI);
        // A closed client still in the map gets replaced; an active one of another class is
        // treated as a conflict and is not overwritten.
        if (client != null && client.state != State.closed) {
            if (clientClass.isInstance(client)) {
                return (T) client;
            } else {
                throw new IllegalStateException("a client of different type is already registered for service " + serviceURI);
            }
        }
        try {
            // Subclasses must declare a public constructor taking exactly (URI, SslConfigurator);
            // any reflective failure, including an exception inside that constructor, becomes
            // IllegalArgumentException.
            T newClient = (T) clientClass.getConstructor(
                    URI.class, SslConfigurator.class)
                    .newInstance(
                            serviceURI, sslConfigurator);
            // Registering only after construction succeeds leaves the registry untouched when the
            // constructor throws.
            uri2clientMap.put(serviceURI, newClient);
            return newClient;
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException | SecurityException ex) {
            throw new IllegalArgumentException("cannot create a client of type " + clientClass.getName(), ex);
        }
    }

    /**
     * Normalized root of the service; the request helpers append paths to it.
     */
    protected final URI serviceUri;
    /**
     * Set by getClient during construction and set back to null by close.
     */
    protected Client client;
    protected State state;
    protected final SslConfigurator sslConfigurator;

    protected AbstractClient(
            URI serviceURI,
            String subPath,
            Class<? extends DeserializationConfig> deserializationConfigClass,
            Class<? extends CustomJsonProvider> customJsonProviderClass,
            SslConfigurator sslConfigurator) {
        // Without SSL settings the security base runs in the no-auth, no-TLS mode; otherwise it
        // runs in production mode.
        super(sslConfigurator == null ? RestServiceController.MODE.DEBUG_NOAUTH_NOTLS : RestServiceController.MODE.PRODUCTION);
        this.serviceUri = serviceURI.normalize();
        // Builds the Jersey client from the parameter, which is why this can run before the
        // sslConfigurator field is assigned.
        getClient(subPath, deserializationConfigClass, customJsonProviderClass, sslConfigurator);
        log.info("client created for service at " + this.serviceUri);
        this.state = State.active;
        this.sslConfigurator = sslConfigurator;
        // Derived from the normalized URI, the sub path and the current time.
        this.source = getNewSource(this.serviceUri, subPath);
    }

    @Override
    public SslConfigurator getSslConfigurator() {
        return this.sslConfigurator;
    }

    public URI getServiceUri() {
        return serviceUri;
    }

    public State getState() {
        return this.state;
    }

    public boolean isActive() {
        return this.state == State.active;
    }

    /**
     * Returns quietly while active and throws IllegalStateException once closed.
     */
    public void checkActive() {
        if (this.isActive()) {
            return;
        }
        throw new IllegalStateException("client is not active");
    }

    public String getSource() {
        return source;
    }

    /**
     * Builds an id of the form aaaaaaaa.bbbbbbbb.cccccccc. The three parts are a hash of four host
     * address bytes, the service URI hash XORed with the sub path hash (0 when the sub path is
     * null), and the hash of the current instant.
     */
    public static String getNewSource(URI serviceUri, String subPath) {
        String hw;
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            // Prefers the MAC of the interface bound to the local host address; when there is no
            // such interface, or it reports no MAC (as a loopback can), the IP address bytes are
            // used instead.
            byte[] hardwareAddress = Optional.ofNullable(NetworkInterface.getByInetAddress(localHost))
                    .map(networkInterface -> {
                        try {
                            return networkInterface.getHardwareAddress();
                        } catch (SocketException ex) {
                            return null;
                        }
                    })
                    .orElse(localHost.getAddress());
            // Only the first four bytes are used; Formatter prints a negative byte as two unsigned
            // hex digits, e.g. -1 becomes ff.
            hw = String.format("%02x%02x%02x%02x",
                    hardwareAddress[0],
                    hardwareAddress[1],
                    hardwareAddress[2],
                    hardwareAddress[3]);
        } catch (UnknownHostException | SocketException | NullPointerException ex) {
            // Each of the caught failures falls back to this fixed text, so the first part is then
            // the same on every host where the lookup fails.
            hw = "unknown HW addr";
        }
        // %08x prints each int as eight unsigned hex digits, negative values included.
        return String.format("%08x.%08x.%08x",
                hw.hashCode(),
                serviceUri.hashCode() ^ Optional.ofNullable(subPath).map(String::hashCode).orElse(0),
                Instant.now().hashCode());
    }

    /**
     * A second call finds client null and only sets the state again.
     */
    public void close() {
        if (client != null) {
            client.close();
            client = null;
            // Removes whatever is registered under this URI, which is this instance when it came
            // from getInstance.
            uri2clientMap.remove(serviceUri);
        }
        state = State.closed;
    }

    /**
     * True for an unresolved ProxyLink, a collection holding at least one, or null; an empty
     * collection or any other object counts as resolved.
     */
    public boolean needsUpdate(Object object) {
        if (object instanceof ProxyLink) {
            return true;
        }
        if (object instanceof Collection) {
            return (((Collection) object).stream()
                    .anyMatch(i -> i instanceof ProxyLink));
        }
        return object == null;
    }

    private void getClient(String subPath, Class<? extends DeserializationConfig> deserializationConfigClass,
            Class<? extends CustomJsonProvider> customJsonProviderClass,
            SslConfigurator sslConfigurator) {
        // Registers the deserialization config class under the sub path with ResourceDeserializer
        // before the Jersey client is built.
        ResourceDeserializer.addConfig(subPath, deserializationConfigClass);

        ClientConfig clientConfig = new ClientConfig();
        // Jersey timeouts are in milliseconds: 10 s to connect and 200 s to wait for a response.
        clientConfig = clientConfig.property("jersey.config.client.connectTimeout", 10_000);
        clientConfig = clientConfig.property("jersey.config.client.readTimeout", 200_000);

        // With SSL settings the client gets an SSLContext built from them; without, a default
        // client is built from the same config.
        if (sslConfigurator != null) {
            client = ClientBuilder
                    .newBuilder()
                    .withConfig(clientConfig)
                    .sslContext(sslConfigurator.createSSLContext())
                    .build();
        } else {
            client = ClientBuilder.newClient(clientConfig);
        }

        // Falls back to the base CustomJsonProvider when no provider class is given.
        Class cjpClass = Optional.<Class<? extends CustomJsonProvider>>ofNullable(customJsonProviderClass).orElse(CustomJsonProvider.class);
        // register the JSON mapping providers for this client
        client.register(JacksonFeature.class).register(cjpClass);
    }

    public Client getClient() {
        return client;
    }


    /**
     * Expects 'status: ok' from the ping endpoint, ignoring case and surrounding whitespace. It
     * makes up to four requests, one second apart: the counter goes 3, 2, 1, 0, and the fourth
     * wrong answer returns false. A connection failure or 404 returns false at once, and other
     * HTTP errors propagate.
     */
    public boolean ping() {
        int maxLoopCount = 4;
        while (true) {
            maxLoopCount--;
            try {
                // Plain string concatenation, so this relies on serviceUri ending with '/', as
                // getInstance ensures.
                String status = client.target(getServiceUri() + "serverStateHandling/ping")
                        .request()
                        .get(String.class);
                if (status.trim().toLowerCase().equals("status: ok")) {
                    return true;
                }
                if (maxLoopCount < 1) {
                    return false;
                }
            } catch (ProcessingException | NotFoundException e) {
                return false;
            }
            try {
                // An interrupt only cuts this wait short, and the loop goes on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public <T> T get(String query, Class<T> resultType) throws WebApplicationException, ResponseProcessingException {
        // UriBuilder.path appends the query below serviceUri and adds a separating slash where
        // needed.
        return get(UriBuilder.fromUri(serviceUri).path(query).build(), resultType);
    }
    
    String uriStr = null;
    URI uri = null;

    /**
     * Each entry becomes one query parameter repeated once per array value, e.g. {id: [1, 2]}
     * gives ?id=1&id=2; a null or empty map adds none.
     */
    public <T> T get(String query, Map<String, Object[]> queryParams, Class<T> resultType) throws WebApplicationException, ResponseProcessingException {
        UriBuilder uriBuilder = UriBuilder.fromUri(serviceUri).path(query);
        if (CollectionsHelper.isNotEmpty(queryParams)) {
            for (Map.Entry<String, Object[]> entry : queryParams.entrySet()) {
                uriBuilder.queryParam(entry.getKey(), entry.getValue());
            }
        }
        return get(uriBuilder.build(), resultType);
    }

    /**
     * Reads the response as a Resource envelope and returns its data, or null when there is no
     * envelope. resultType drives no conversion, so the unchecked cast shows a mismatch only where
     * the caller uses the value.
     */
    public <T> T get(URI fullURI, Class<T> resultType) throws WebApplicationException, ResponseProcessingException {
        if (log.isDebugEnabled()) {
            log.debug("sending client GET request " + fullURI);
        }
        Resource result = null;
        try {
            result = client
                    .target(fullURI.normalize())
                    .request()
                    .get(Resource.class);
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("get " + fullURI.toString(), e);
            }
            // Failures are logged with the URI at debug level and rethrown unchanged.
            throw e;
        }
        return (T) (Optional.ofNullable(result).map(Resource::getData).orElse(null));
    }

    public <T> T post(String query, Object postedData, Class<T> resultType) throws WebApplicationException, ResponseProcessingException {
        URI requestURI = UriBuilder.fromUri(serviceUri).path(query).build();
        return post(requestURI, postedData, resultType);
    }

    public <T> T post(URI requestURI, Object postedData, Class<T> resultType) throws WebApplicationException, ResponseProcessingException {
        return post(requestURI, postedData, resultType, null);
    }

    /**
     * Wraps the payload with the optional serialization config, this client's source and the
     * request URI, sends it as JSON, and unwraps the Resource that comes back.
     */
    public <T> T post(URI requestURI, Object postedData, Class<T> resultType, SerializationConfig config) throws WebApplicationException, ResponseProcessingException {
        if (log.isDebugEnabled()) {
            log.debug("sending client POST request " + requestURI);
        }
        ResourceWrapper wrapper = new ResourceWrapper(null, postedData, config, getSource(), ResourceWrapper.MODE.CLIENT);
        wrapper.setRequestURI(requestURI);
        Entity entity = Entity.entity(wrapper, MediaType.APPLICATION_JSON);
        Resource result = client
                .target(requestURI)
                .request()
                .post(entity, Resource.class);
        return (T) (Optional.ofNullable(result).map(Resource::getData).orElse(null));
    }

    /**
     * Does the same as the URI overload, after building the URI from serviceUri and the query.
     */
    public <T> T post(String query, Object postedData, Class<T> resultType, SerializationConfig config) throws WebApplicationException, ResponseProcessingException {
        URI requestURI = UriBuilder.fromUri(serviceUri).path(query).build();
        if (log.isDebugEnabled()) {
            log.debug("sending client POST request " + requestURI);
        }
        ResourceWrapper wrapper = new ResourceWrapper(null, postedData, config, getSource(), ResourceWrapper.MODE.CLIENT);
        wrapper.setRequestURI(requestURI);
        Entity entity = Entity.entity(wrapper, MediaType.APPLICATION_JSON);
        Resource result = client
                .target(requestURI)
                .request()
                .post(entity, Resource.class);
        return (T) (Optional.ofNullable(result).map(Resource::getData).orElse(null));
    }

    /**
     * Filter expressions are attached only when the map is non-empty, so null and empty behave
     * alike.
     */
    public <T> T post(String query, Object postedData, Class<T> resultType, SerializationConfig config, Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions) throws WebApplicationException, ResponseProcessingException {
        URI requestURI = UriBuilder.fromUri(serviceUri).path(query).build();
        if (log.isDebugEnabled()) {
            log.debug("sending client POST request " + requestURI);
        }
        ResourceWrapper wrapper = new ResourceWrapper(null, postedData, config, getSource(), ResourceWrapper.MODE.CLIENT);
        wrapper.setRequestURI(requestURI);
        if (CollectionsHelper.isNotEmpty(filterExpressions)) {
            wrapper.setFilterExpressions(filterExpressions);
        }
        Entity entity = Entity.entity(wrapper, MediaType.APPLICATION_JSON);
        Resource result = client
                .target(requestURI)
                .request()
                .post(entity, Resource.class);
        return (T) (Optional.ofNullable(result).map(Resource::getData).orElse(null));
    }

    /**
     * URI form of the filtered POST; the URI is used as given, without normalization.
     */
    public <T> T post(URI requestURI, Object postedData, Class<T> resultType, SerializationConfig config, Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions) throws WebApplicationException, ResponseProcessingException {
        if (log.isDebugEnabled()) {
            log.debug("sending client POST request " + requestURI);
        }
        ResourceWrapper wrapper = new ResourceWrapper(null, postedData, config, getSource(), ResourceWrapper.MODE.CLIENT);
        wrapper.setRequestURI(requestURI);
        if (CollectionsHelper.isNotEmpty(filterExpressions)) {
            wrapper.setFilterExpressions(filterExpressions);
        }
        Entity entity = Entity.entity(wrapper, MediaType.APPLICATION_JSON);
        Resource result = client
                .target(requestURI)
                .request()
                .post(entity, Resource.class);
        return (T) (Optional.ofNullable(result).map(Resource::getData).orElse(null));
    }

    /**
     * Unwraps the Resource body the same way get does; resultType is likewise not used for
     * conversion.
     */
    public <T> T delete(URI requestURI, Class<T> resultType) throws WebApplicationException, ResponseProcessingException {
        if (log.isDebugEnabled()) {
            log.debug("sending client DELETE request " + requestURI);
        }
        Resource result = client
                .target(requestURI)
                .request()
                .delete(Resource.class);
        return (T) (Optional.ofNullable(result).map(Resource::getData).orElse(null));
    }

    /**
     * Bean pairing a context with one role, with a getter and a setter for each field.
     */
    public static class ContextRolesEntity {

        private String context;
        private String role;  // single role

        public ContextRolesEntity(String context, String role) {
            this.context = context;
            this.role = role;
        }

        public void setContext(String context) {
            this.context = context;
        }

        public void setRole(String role) {
            this.role = role;
        }

        public String getContext() {
            return context;
        }

        public String getRole() {
            return role;
        }
    }

}
