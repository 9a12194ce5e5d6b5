/*
 * Creates proxy objects for bound objects referenced in JSON, building each one through ErmFactory
 * from the type, source, id and optional timestamp, tied to the factory's current ObjectSet.
 * Factories are cached one per class, so an ObjectSet set on one is seen by every caller using
 * that type until it is replaced.
 */
package org.bradetia.rest.base.mapping.deserialization;

import java.net.URI;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.DateHelper;
import org.bradetia.util.TimeStamp;

public class BoundObjectInstanceProxyFactory<T extends BoundObjectInstance> implements ProxyFactory<T>
{
    private static final Logger log = Logger.getLogger(BoundObjectInstanceProxyFactory.class);
    
    /**
     * Raw-typed cache shared across threads; computeIfAbsent makes concurrent first requests for
     * the same class end up with a single factory.
     */
    private static final Map<Class, BoundObjectInstanceProxyFactory> instances = new ConcurrentHashMap<>();
    
    public static <T extends BoundObjectInstance> BoundObjectInstanceProxyFactory<T> getInstance(Class<T> type)
    {
        // one factory per type, created on first request
        return instances.computeIfAbsent(type, t -> new BoundObjectInstanceProxyFactory<>(t));
    }
    
    private final Class<T> type;
    /**
     * Starts as null. getProxy passes whatever is set at call time, null included, so setObjectSet
     * has to come first when an object set is needed.
     */
    private ObjectSet objectSet;
        
    private BoundObjectInstanceProxyFactory(Class<T> type)
    {
        this.type = type;
        this.objectSet = null;
    }
    
    public ObjectSet getObjectSet ()
    {
        return objectSet;
    }
    
    public void setObjectSet(ObjectSet objectSet)
    {
        this.objectSet = objectSet;
    }
    
    @Override
    public Object getProxy (URI href, String source, Class type, String id, Instant timestamp)
    {
        // A null timestamp becomes an empty version string in the POID. Otherwise it is converted
        // to a TimeStamp and its version string is used.
        return ErmFactory.create(type, getObjectSet(), new POID(source, type.getName(), id, Optional.ofNullable(timestamp)
                .map(DateHelper::toTimeStamp)
                .map(TimeStamp::getVersionString)
                .orElse("")));
    }
}
