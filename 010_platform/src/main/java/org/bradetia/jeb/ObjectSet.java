package org.bradetia.jeb;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bradetia.jeb.tgeb.ObjSet;

/** A named cluster of early-bound objects, registered in an {@link ObjectSetRegistry}. */
public class ObjectSet
{
    /** How the set relates to the objects' origin: REPLICA sets hold copies of objects owned elsewhere. */
    public enum OpMode
    {
        REPLICA
    }

    /** Whether older object versions are kept (HISTORY) or replaced (DEFAULT). */
    public enum VersioningModel
    {
        DEFAULT, HISTORY
    }

    private final ObjectSetRegistry registry;
    final String type;
    final String name;
    final OpMode opMode;
    final VersioningModel versioningModel;
    private final String rcid;
    /**
     * Each set owns its own in-memory ObjSet storage for its whole lifetime.
     */
    private final ObjectSetImpl implementation = new ObjSet();
    /**
     * volatile, so a loader set in one thread is seen by resolveObjRef in another without locking.
     */
    private volatile ObjectLoader objectLoader;

    /**
     * Package-private: sets come from ObjectSetRegistry.getInstance, which keeps one set per name.
     */
    ObjectSet(ObjectSetRegistry registry, String type, String name, OpMode opMode, VersioningModel versioningModel, String rcid)
    {
        this.registry = registry;
        this.type = type;
        this.name = name;
        this.opMode = opMode;
        // A null versioning model counts as DEFAULT, so older versions get replaced.
        this.versioningModel = versioningModel == null ? VersioningModel.DEFAULT : versioningModel;
        this.rcid = rcid;
    }

    /** Creates (or returns) the set of that name in the process-wide default registry. */
    public static ObjectSet getInstance(String type, String name, OpMode opMode, VersioningModel versioningModel, String rcid)
    {
        return ObjectSetRegistry.getInstance(ObjectSetRegistry.DEFAULT).getInstance(type, name, opMode, versioningModel, rcid);
    }

    public ObjectSetRegistry getRegistry()
    {
        return registry;
    }

    /** The source (RCID) the set was created for, or null. */
    public String getRCID()
    {
        return rcid;
    }

    public ObjectSetImpl getImplementation()
    {
        return implementation;
    }

    public ObjectLoader getObjectLoader()
    {
        return objectLoader;
    }

    public void setObjectLoader(ObjectLoader objectLoader)
    {
        this.objectLoader = objectLoader;
    }

    /** Adds an object to this set and registers it by its POID; with DEFAULT versioning an older version is replaced. */
    public void add(EarlyBoundObject object)
    {
        // The object is stored before it is registered, so a locked set throws before the registry
        // changes.
        implementation.add(object);
        // With HISTORY every version stays registered under its own POID; otherwise older POIDs of
        // the same object are dropped.
        registry.register(object, versioningModel == VersioningModel.HISTORY);
    }

    public Collection<EarlyBoundObject> getContent()
    {
        return implementation.getContent();
    }

    public Set<Object> getKeySet()
    {
        return implementation.getKeySet();
    }

    public void setKeySet(Set<?> keySet)
    {
        implementation.setKeySet(keySet);
    }

    public boolean isKeyObject(EarlyBoundObject object)
    {
        // Membership uses the objects' equals, not their POIDs.
        return implementation.getKeySet().contains(object);
    }

    /** All objects of this set that are instances of the given type. */
    public <T> List<T> getExtent(Class<T> apiClass)
    {
        // A new list on every call; if nothing is an instance of apiClass the list is empty.
        List<T> extent = new ArrayList<>();
        for (EarlyBoundObject o : getContent())
        {
            if (apiClass.isInstance(o))
            {
                extent.add(apiClass.cast(o));
            }
        }
        return extent;
    }

    /** Writes the set (key objects, objects and their attributes) as JSON, see {@link ObjectSetStore}. */
    public void save(OutputStream out) throws IOException
    {
        ObjectSetStore.write(this, out);
    }

    @Override
    public String toString()
    {
        return "ObjectSet[" + type + ":" + name + ", " + opMode + ", " + implementation.getContent().size() + " objects]";
    }
}
