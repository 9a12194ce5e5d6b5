package org.bradetia.jeb;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;

/** A named registry of object sets; finds the objects of all its sets by POID. */
public class ObjectSetRegistry
{
    static final String DEFAULT = "default";

    private static final Logger log = Logger.getLogger(ObjectSetRegistry.class);
    /**
     * A ConcurrentHashMap, so the static getInstance needs no lock.
     */
    private static final Map<String, ObjectSetRegistry> registries = new ConcurrentHashMap<>();

    private final String name;
    /**
     * Insertion ordered and guarded by this registry's monitor.
     */
    private final Map<String, ObjectSet> objectSets = new LinkedHashMap<>();
    /**
     * Insertion ordered, so lookupAll returns objects in registration order.
     */
    private final Map<POID, EarlyBoundObject> objects = new LinkedHashMap<>();
    private final ObjectSet defaultObjectSet;

    private ObjectSetRegistry(String name)
    {
        this.name = name;
        // The default set is not entered in objectSets; getInstance never returns it.
        this.defaultObjectSet = new ObjectSet(this, "default", DEFAULT, ObjectSet.OpMode.REPLICA, ObjectSet.VersioningModel.DEFAULT, null);
    }

    /** The registry of that name, created on first use. */
    public static ObjectSetRegistry getInstance(String name)
    {
        // computeIfAbsent creates at most one registry per name, even under concurrent calls.
        return registries.computeIfAbsent(name, ObjectSetRegistry::new);
    }

    public ObjectSet getDefaultObjectSet()
    {
        return defaultObjectSet;
    }

    /** The object set of that name in this registry, created on first use. */
    public synchronized ObjectSet getInstance(String type, String setName, ObjectSet.OpMode opMode,
            ObjectSet.VersioningModel versioningModel, String rcid)
    {
        // An existing set is returned unchanged; the type, modes and rcid of later calls are
        // ignored.
        return objectSets.computeIfAbsent(setName, n -> new ObjectSet(this, type, n, opMode, versioningModel, rcid));
    }

    /** Reads an object set that {@link ObjectSet#save} wrote; its objects are created through the binding factory. */
    public ObjectSet getInstance(String type, InputStream in, ObjectSet.OpMode opMode,
            ObjectSet.VersioningModel versioningModel, String rcid) throws IOException
    {
        return ObjectSetStore.read(this, type, in, opMode, versioningModel, rcid);
    }

    synchronized void register(EarlyBoundObject object, boolean keepVersions)
    {
        POID poid = object.getPOID();
        if (!keepVersions)
        {
            // Drops every other POID with the same RCID, type name and name, that is, earlier
            // versions of this object.
            objects.keySet().removeIf(p -> !p.equals(poid) && sameObject(p, poid));
        }
        // Registering the same POID again replaces the previous object.
        objects.put(poid, object);
        if (log.isDebugEnabled())
        {
            log.debug("registry " + name + ": registered " + poid.getFullID());
        }
    }

    private static boolean sameObject(POID a, POID b)
    {
        return Objects.equals(a.getRCID(), b.getRCID()) && Objects.equals(a.getTypeName(), b.getTypeName())
                && Objects.equals(a.getName(), b.getName());
    }

    /** The object with exactly this POID; for a wildcard POID the latest matching version; null if none. */
    public synchronized EarlyBoundObject lookup(POID poid)
    {
        EarlyBoundObject found = objects.get(poid);
        // An exact hit comes first; only a wildcard POID falls back to a scan, where the greatest
        // version time stamp wins.
        if (found == null && poid.isWildcard())
        {
            found = lookupAll(poid).stream().max(Comparator.comparing(EarlyBoundObject::getVTS)).orElse(null);
        }
        return found;
    }

    /** All objects whose POID matches the given (possibly wildcard) POID. */
    public synchronized List<EarlyBoundObject> lookupAll(POID poid)
    {
        List<EarlyBoundObject> result = new ArrayList<>();
        for (Map.Entry<POID, EarlyBoundObject> e : objects.entrySet())
        {
            // A linear scan over every object registered from any set of this registry.
            if (poid.equals(e.getKey()) || (poid.isWildcard() && poid.matches(e.getKey())))
            {
                result.add(e.getValue());
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "ObjectSetRegistry[" + name + "]";
    }
}
