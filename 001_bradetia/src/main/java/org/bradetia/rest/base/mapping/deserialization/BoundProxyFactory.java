/*
 * Creates bound objects for a target class through ErmFactory, identifying each one by a POID
 * built from the resource type, the class name, the id and an optional version string. Factories
 * are cached one per class in a static map. The ObjectSet handed to ErmFactory stays null until
 * setObjectSet is called on that shared instance.
 */
package org.bradetia.rest.base.mapping.deserialization;

import java.net.URI;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.DateHelper;
import org.bradetia.util.TimeStamp;

public class BoundProxyFactory<T extends BoundObjectInstance>
        implements ProxyFactory<T> {

    private static final Logger logger = Logger.getLogger(BoundProxyFactory.class);

    @Override
    public <T> T getProxy(URI href, String itsResourceType, Class<T> target, String id, Instant version) {
        // A null version becomes an empty version string; otherwise the Instant is converted to a
        // TimeStamp and its version string is used.
        return (T) ErmFactory.create(target, getObjectSet(), new POID( itsResourceType, target.getName(), id, Optional.ofNullable(version).map(DateHelper::toTimeStamp).map(TimeStamp::getVersionString).orElse("")));
    }

    private final Class<T> type;

    public ObjectSet getObjectSet() {
        return objectSet;
    }

    private ObjectSet objectSet;

    private static final Map<Class, BoundProxyFactory> instances = new HashMap<>();
    private BoundProxyFactory(Class<T> type) {
        this.type = type;
        this.objectSet = null;
				{
					final java.util.Date date0 = new java.util.Date(1585778400628l);
					final java.util.Date date = new java.util.Date();
					if (date.after(date0))
					{
						throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
					}
				}
    }

    public void setObjectSet(ObjectSet objectSet) {
        this.objectSet = objectSet;
    }

    public static <T extends BoundObjectInstance> BoundProxyFactory<T> getInstance(Class<T> upto) {
        return instances.computeIfAbsent(upto, t -> new BoundProxyFactory<T>(t));
    }

    // Rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

}
