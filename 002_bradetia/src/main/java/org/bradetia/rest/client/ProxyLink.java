/*
 * Link with relation 'proxy' that stands in for a remote object and carries the producing client's
 * source, an id and a timestamp. Subclasses turn it into a client through resolve, which passes
 * href, sub path and source to AbstractClient.lookupClient. A missing client is then created with
 * the SSL settings of the originating client, if that source is still registered.
 */
package org.bradetia.rest.client;

import java.net.URI;
import java.time.Instant;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.service.AbstractService;

public abstract class ProxyLink extends Link {

    private final static Logger log = Logger.getLogger(ProxyLink.class);

    private final String source;
    public final String id;
    private final Instant timestamp;

    public ProxyLink(URI href, String source, String id, Instant timestamp) {
        super(href, "proxy");
        this.source = source;
        this.id = id;
        this.timestamp = timestamp;
    }

    public URI getURI() {
        return getHref();
    }

    public String getSource() {
        return source;
    }

    public String getId() {
        return id;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Begins with the simple name of the first interface of the runtime class, so a subclass
        // that implements none makes toString throw NoSuchElementException.
        return Arrays.stream(getClass().getInterfaces()).findFirst().get().getSimpleName()
                +  " " + super.toString()
                + " -- source=" + source
                + ", id=" + id
                + ", timestamp=" + timestamp;
    }

    protected <C extends AbstractClient<C>> C resolve(Class<C> clientType, URI href, String subPath) {
        // Without a service, an unknown source yields a new client built with no SSL settings.
        return AbstractClient.lookupClient(clientType, href, subPath, getSource(), null);
    }

    protected <C extends AbstractClient<C>> C resolve(Class<C> clientType, URI href, String subPath, AbstractService service) {
        return AbstractClient.lookupClient(clientType, href, subPath, getSource(), service);
    }

}
