package org.bradetia.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.directory.PooledPublisher;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.IOTypeExtent;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.util.TimeStamp;

/**
 * Creates, stores and finds the information objects of one directory context; new objects are
 * created in the object set of the context's pooled publisher and published on commit.
 */
public class ObjectManager
{
    private static final Logger log = Logger.getLogger(ObjectManager.class);

    /**
     * One manager per server URI and context DN, shared by all threads.
     */
    private static final Map<String, ObjectManager> managers = new ConcurrentHashMap<>();

    private final Context context;
    private final String key;
    private final Transaction transaction = new Transaction();
    private ProjectWorkingSet projectWorkingSet;

    /**
     * The objects made persistent and deleted since the last commit; commit publishes and
     * retires them in the context.
     */
    public class Transaction
    {
        private final List<InformationObject> pending = new ArrayList<>();
        private final List<Pair<POID, Adapter>> deleted = new ArrayList<>();

        synchronized void add(InformationObject io)
        {
            // Adding the same object again keeps a single pending entry.
            if (!pending.contains(io))
            {
                pending.add(io);
            }
        }

        synchronized void delete(POID poid, Adapter adapter)
        {
            deleted.add(Pair.of(poid, adapter));
        }

        public synchronized boolean isDirty()
        {
            return !pending.isEmpty() || !deleted.isEmpty();
        }

        /** Publishes the pending objects in the manager's context. */
        public synchronized void commit()
        {
            // Pending objects are advertised before deleted versions are retired. The lists are
            // cleared only after their loop completes, so an exception leaves them filled for the
            // next commit.
            for (InformationObject io : pending)
            {
                context.getInfoDir().advertise(io, io.getObjectSet(), context);
                log.info("committed " + io.getPOID() + " in " + context.getCommonName());
            }
            pending.clear();
            for (Pair<POID, Adapter> d : deleted)
            {
                context.getInfoDir().retire(d.getKey(), d.getValue().getRCID(), d.getValue().getApplication(), null,
                        null);
                log.info("retired " + d.getKey() + " in " + context.getCommonName());
            }
            deleted.clear();
        }
    }

    private ObjectManager(Context context, String key)
    {
        this.context = context;
        this.key = key;
    }

    public static ObjectManager getInstance(Context context)
    {
        // The key joins the directory's server URI and the context's DN with "|".
        String key = context.getInfoDir().getServerURI() + "|" + context.getDBID().toDN();
        // computeIfAbsent creates at most one manager per key. A later Context with the same key
        // gets the manager holding the first context.
        return managers.computeIfAbsent(key, k -> new ObjectManager(context, k));
    }

    /**
     * The manager of the context the RCID of a POID is registered for.
     *
     * @throws NoEntryFoundException if no manager's context has that RCID
     */
    public static ObjectManager lookupManagerByPOID(POID poid)
    {
        // The first manager whose directory maps the RCID to a context with its own DBID wins.
        for (ObjectManager om : managers.values())
        {
            Context c = om.context.getInfoDir().lookupContextByRCID(poid.getRCID());
            if (c != null && c.getDBID().equals(om.context.getDBID()))
            {
                return om;
            }
        }
        throw new NoEntryFoundException("no object manager for source " + poid.getRCID());
    }

    public static Collection<ObjectManager> getAllDirtyTransactionManagers()
    {
        // This is a snapshot: transactions may turn dirty or clean after it is taken.
        return managers.values().stream().filter(om -> om.transaction.isDirty()).collect(Collectors.toList());
    }

    /** Creates an object in the object set (cluster) of another object. */
    public static <T> T createClusteredObject(Class<T> type, Object clusterObject, String name)
    {
        // clusterObject must be a BoundObjectInstance, otherwise a ClassCastException is thrown.
        return ErmFactory.create(type, ((BoundObjectInstance) clusterObject).getObjectSet(), name);
    }

    public Context getContext()
    {
        return context;
    }

    /** The object set registry of this manager. */
    public ObjectSetRegistry getOSR()
    {
        // The registry is named after this manager's key, so every call asks for the same name.
        return ObjectSetRegistry.getInstance("ObjectManager " + key);
    }

    public synchronized ProjectWorkingSet getProjectWorkingSet()
    {
        // Created on first use. The method is synchronized so concurrent callers share one working
        // set.
        if (projectWorkingSet == null)
        {
            projectWorkingSet = new ProjectWorkingSet(getOSR(), context);
        }
        return projectWorkingSet;
    }

    /**
     * Creates a new information object with the RCID of the context's pooled publisher (see
     * PooledPublisher.setApplicationDetails) and a new version.
     */
    public <T> T createInformationObject(Class<T> type, String name)
    {
        PooledPublisher publisher = PooledPublisher.getInstance(context);
        // The version comes from a new TimeStamp, so each call creates a new version of the name.
        POID<T> poid = new POID<>(publisher.getRCID(), type, name, new TimeStamp().getVersionString());
        return ErmFactory.create(type, publisher.getObjectSet(), poid);
    }

    /** Adds an information object to the current transaction. */
    public void makePersistent(Object object)
    {
        // Checked here because commit advertises only InformationObjects.
        if (!(object instanceof InformationObject))
        {
            throw new IllegalArgumentException("only InformationObjects can be made persistent: " + object);
        }
        transaction.add((InformationObject) object);
    }

    /** Adds the retirement of an object's version by an adapter to the current transaction. */
    public void deletePersistent(BoundObjectInstance object, Adapter adapter)
    {
        transaction.delete(object.getPOID(), adapter);
    }

    public Transaction currentTransaction()
    {
        return transaction;
    }

    /**
     * The POIDs of the published objects of a type (all types if null) matching the filter.
     *
     * @param latestOnly only the newest active version of each object
     */
    public List<POID<BoundObjectInstance>> executeQuery(Class<?> type, Query.Mode mode, boolean latestOnly,
            FilterExpression filter)
    {
        List<POID<BoundObjectInstance>> result = new ArrayList<>();
        for (IOTypeExtent iot : context.getIOTypeExtents())
        {
            // A null type takes every extent, otherwise only extents whose API class is the type
            // or a subtype of it.
            if (type != null && !type.isAssignableFrom(iot.getAPIClass()))
            {
                continue;
            }
            for (IOSlot slot : iot.getSlots())
            {
                List<POID<BoundObjectInstance>> matching = slot.searchPOID(filter, false);
                if (latestOnly)
                {
                    // From each slot this keeps only the last non-EOL POID in the order the search
                    // returns them. A slot whose matches are all EOL adds nothing.
                    matching.stream().filter(p -> !p.isEOL()).reduce((a, b) -> b).ifPresent(result::add);
                }
                else
                {
                    result.addAll(matching);
                }
            }
        }
        return result;
    }

    /** Loads any (the first) latest object version of a type matching the filter. */
    public <T> Optional<T> queryAndLoadAny(Class<T> type, Query.Mode mode, FilterExpression filter)
    {
        // Empty if nothing matches. Otherwise the first slot's latest version is loaded.
        return executeQuery(type, mode, true, filter).stream().findFirst().map(p -> type.cast(getObjectById(p)));
    }

    /**
     * The object of a published version.
     *
     * @throws NoEntryFoundException if the version is not published in the directory
     */
    public BoundObjectInstance getObjectById(POID poid)
    {
        InformationObjectEntry ioe = context.getInfoDir().getInformationObjectEntry(poid);
        if (ioe == null)
        {
            // An unpublished version throws instead of returning null.
            throw new NoEntryFoundException("object version " + poid);
        }
        return ioe.getContent();
    }
}
