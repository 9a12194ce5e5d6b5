/*
 * Contract for creating an object of a target class from a resource reference: link, type, id and
 * version.
 */
package org.bradetia.rest.base.mapping.deserialization;

import java.net.URI;
import java.time.Instant;

public interface ProxyFactory<T> {

    public abstract <T> T getProxy(URI href, String itsResourceType, Class<T> target, String id, Instant version);
}
