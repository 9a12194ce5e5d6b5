/*
 * Creates proxies for remote model objects by reflection, mapping an implementation class name to
 * a class of the same base name with a ClientProxy suffix. getInstance keeps one factory per
 * requested proxy type in a static map and returns it on later calls. getProxy then builds each
 * proxy from the link, source id, object id and timestamp it is given.
 */
package org.bradetia.rest.client.meta.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.deserialization.ProxyFactory;

public class ErmObjectStubProxyFactory<T extends ErmObjectStubProxy> implements ProxyFactory<T> {
    
    private final static Logger log = Logger.getLogger(ErmObjectStubProxyFactory.class);

    private final static Map<Class, ErmObjectStubProxyFactory> instances = new HashMap<>();
    
    private final Class<T> type;
    
    public static <T extends ErmObjectStubProxy> ErmObjectStubProxyFactory<T> getInstance(Class<T>  type) {
        return instances.computeIfAbsent(type, t -> new ErmObjectStubProxyFactory(t));
    }

    private ErmObjectStubProxyFactory(Class<T> type) {
        this.type = type;
    }

    /**
     * Example: org.bradetia.rest.client.meta.model.IdefActivityClientImpl loses Impl, then Client,
     * and the class loaded is org.bradetia.rest.client.meta.model.IdefActivityClientProxy. That
     * class needs a public (URI, String, String, Instant) constructor. Any reflective failure is
     * rethrown as IllegalStateException naming cls.
     */
    @Override
    public T getProxy(URI href, String rcid, Class cls, String id, Instant timestamp) {
        try {
            String typeName = cls.getName();
            if (typeName.endsWith("Impl")) {
                typeName = typeName.substring(0, typeName.length() - 4);
            }
            if(typeName.endsWith("Client")){
                typeName = typeName.substring(0, typeName.length()-6);
            }
            Constructor<?> constructor = Class.forName(typeName + "ClientProxy").getConstructor(URI.class, String.class, String.class, Instant.class);
            return (T) constructor.newInstance(href, rcid, id, timestamp);
        } catch (ClassNotFoundException | NoSuchMethodException | SecurityException 
                | InstantiationException | IllegalAccessException 
                | IllegalArgumentException | InvocationTargetException ex) {
            throw new IllegalStateException("cannot create a proxy of type " + cls, ex);
        }
    }
    
}
