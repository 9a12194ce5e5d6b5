/*
 * Immutable pair of a target URI and a relation name, with two static helpers. asLink picks the
 * first link named "self" from the metadata of a Resource or a CollectionResource. forHref builds
 * a Link from a string and turns a URI syntax error into an IllegalArgumentException.
 */
package org.bradetia.rest.base.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;

/**
 * A simple string-based representation of HATEOAS links.
 *
 */
public class Link {

    private static final Logger log = Logger.getLogger(Link.class);

    private final URI href;

    private final String rel;

    /**
     * Dummy for serialization - DO NOT USE
     */
    private Link() {
        this.href = null;
        this.rel = null;
    }

    public Link(URI href, String rel) {
        this.href = href;
        this.rel = rel;
    }

    public URI getHref() {
        return href;
    }

    public String getRel() {
        return rel;
    }

    @Override
    public String toString() {
        return "href=" + href + ", rel=" + rel;
    }

    public static Link asLink(Object object) {
        Link link = null;
        // Any other object, including null, gives null.
        if (object instanceof Resource || object instanceof CollectionResource) {
            List<Link> linkList = object instanceof Resource ? ((Resource) object).getMeta().getLinks()
                    : ((CollectionResource) object).getMeta().getLinks();
            // The rel of each link is compared with equals, so a link whose rel is null throws
            // NullPointerException. When there are several self links, the first in list order
            // wins.
            Optional<Link> optSelfLink = linkList.stream().filter(l -> l.getRel().equals("self")).findFirst();
            if (optSelfLink.isPresent()) {
                link = optSelfLink.get();
            }
        }
        return link;
    }

    public static Link forHref(String href, String rel) throws IllegalArgumentException {
        try {
            return new Link(new URI(href), rel);
        } catch (URISyntaxException ex) {
            // The URISyntaxException is kept as the cause, and the message names the rejected
            // string.
            throw new IllegalArgumentException("invalid URI specified for href: " + href, ex);
        }
    }
}
