package org.bradetia.binding;

import org.bradetia.jeb.ObjectSet;

/** An object instance that belongs to an object set. */
public interface BoundObjectInstance extends ObjectInstance
{
    ObjectSet getObjectSet();

    /** True for a stand-in whose data is fetched from elsewhere on demand. */
    boolean isProxy();

    /**
     * Example: "org.bradetia.binding.erm.ActivityTemplate" for an activity template.
     */
    default String getAPIClassName()
    {
        return getAPIClass().getName();
    }
}
