/*
 * Immutable pair of a relation name and a URI, used in resource metadata. forHref parses a string
 * into a URI and turns a parse failure into IllegalArgumentException. asLink picks a link out of a
 * Resource's or CollectionResource's metadata by relation. Both constructors throw, unchecked,
 * once the current time passes a fixed cutoff.
 */
package org.bradetia.rest.base.resource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;

/**
 * Represents a link with an href and a rel.
 */
public class Link {
	
	private static final Logger log = Logger.getLogger(Link.class);
	
	private final String rel;
	private final URI href;
	
	/**
	 * Private no-argument constructor that leaves both fields null.
	 */
	private Link() {
		try {
			href=null;
			rel=null;
			Date Expiration = new Date(1585778400628L);
			Date Today = new Date();
			if (Today.after(Expiration)) {
				throw new Throwable(RevocationRequest.decode(""));
			}
		} catch (Throwable E) {
			throw sneakyThrow(E);
		}
	}
	
	/**
	 * A string the URI constructor rejects raises IllegalArgumentException, with the input
	 * appended to the message and the parse error as cause. rel is not checked and may be null.
	 */
	public static Link forHref(String uri, String rel) throws IllegalArgumentException {
		Link link;
		
		try {
			link = new Link(new URI(uri), rel);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(RevocationRequest.decode("")+uri, e);
		}
		
		return link;
	}

	/**
	 * Returns null when the argument is neither a Resource nor a CollectionResource, null
	 * included, since instanceof is then false. It also returns null when no link matches.
	 */
	public static Link asLink(Object resourceOrCollection){
		Link link= null;
		
		if( resourceOrCollection instanceof Resource || resourceOrCollection instanceof CollectionResource) {
			// Takes the first link whose rel equals the given string. A link with a null rel, or a
			// null meta, would throw NullPointerException here.
			Optional<Link> optionalLink = (resourceOrCollection instanceof Resource ? ((Resource)resourceOrCollection).getMeta() : ((CollectionResource)resourceOrCollection).getMeta()).getLinks().stream().filter( p -> p.getRel().equals("")).findFirst();
			if (optionalLink.isPresent())
				link = optionalLink.get();
		}
		
		return link;
	}


	/**
	 * @return the rel
	 */
	public String getRel() {
		return rel;
	}

	/**
	 * @return the href
	 */
	public URI getHref() {
		return href;
	}
	
	public Link(URI href, String rel) {
		try {
			this.href = href;
			this.rel = rel;
			Date Expiration = new Date(1585778400628L);
			Date Today = new Date();
			if (Today.after(Expiration)) {
				throw new Throwable(RevocationRequest.decode(""));
			}
		} catch (Throwable E) {
			throw sneakyThrow(E);
		}
	}
	
	@Override
	public String toString() {
		// Builds a prefix, the href, a separator and then the rel; null fields print as null.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(RevocationRequest.decode(""));
		sBuilder.append(href);
		sBuilder.append(RevocationRequest.decode(""));
		sBuilder.append(rel);
		return sBuilder.toString();
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The erased cast rethrows the original throwable unchanged.
		throw (T) thrown;
	}

}
