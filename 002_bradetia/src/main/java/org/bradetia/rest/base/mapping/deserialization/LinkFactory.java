/*
 * Creates Link-type proxies by reflection, calling the target class's public constructor that
 * takes URI, String, String and Instant, with href, source, id and timestamp in that order. One
 * shared stateless instance serves all types.
 */
package org.bradetia.rest.base.mapping.deserialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.time.Instant;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Link;

public class LinkFactory<T extends Link> implements ProxyFactory<T>
{
    private static final Logger log = Logger.getLogger(LinkFactory.class);
    
    private static final LinkFactory instance = new LinkFactory<>();
    
    public static LinkFactory getInstance()
    {
        return instance;
    }
    
    private LinkFactory()
    {
    }
    
    @Override
    public <T> T getProxy (URI href, String source, Class<T> type, String id, Instant timestamp)
    {
        try
        {
            // Only a public constructor with exactly these parameter types qualifies. If it is
            // missing, or if anything fails inside it, the result is the IllegalArgumentException
            // below, naming the type and id.
            Constructor<T> constructor = type.getConstructor(URI.class, String.class, String.class, Instant.class);
            return constructor.newInstance(href, source, id, timestamp);
        }
        catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
        {
            throw new IllegalArgumentException("cannot create proxy  of type " + type.getName() + ", id " + id, ex);
        }
    }
}
