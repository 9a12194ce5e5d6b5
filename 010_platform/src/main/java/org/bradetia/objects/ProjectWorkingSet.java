package org.bradetia.objects;

import java.util.concurrent.atomic.AtomicLong;

import org.bradetia.directory.schema.Context;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;

/** The object sets an object manager works with for one context (project or organization). */
public class ProjectWorkingSet
{
    /**
     * The counter is static, so it is shared by all working sets: prefix "run" gives "run1", then
     * "run2", even across registries.
     */
    private static final AtomicLong created = new AtomicLong();

    private final ObjectSetRegistry registry;
    private final Context context;

    public ProjectWorkingSet(ObjectSetRegistry registry, Context context)
    {
        this.registry = registry;
        this.context = context;
    }

    public Context getContext()
    {
        return context;
    }

    /** Creates a new object set in the working set's registry; the name prefix gets a running number. */
    public ObjectSet createObjectSet(String type, String namePrefix, ObjectSet.OpMode opMode)
    {
        return registry.getInstance(type, namePrefix + created.incrementAndGet(), opMode, ObjectSet.VersioningModel.DEFAULT, null);
    }
}
