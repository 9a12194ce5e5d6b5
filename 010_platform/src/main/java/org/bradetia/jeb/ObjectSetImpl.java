package org.bradetia.jeb;

import java.util.Collection;
import java.util.Set;

/** Storage behind an {@link ObjectSet}: its objects and its key objects. */
public interface ObjectSetImpl
{
    /** Life-cycle state of an object set: a locked set takes no more objects. */
    enum State
    {
        /**
         * ObjSet refuses add and setKeySet while locked.
         */
        open, locked
    }

    Collection<EarlyBoundObject> getContent();

    void add(EarlyBoundObject object);

    Set<Object> getKeySet();

    void setKeySet(Set<?> keySet);
}
