/*
 * Holds an object set's content and key objects in insertion-ordered sets guarded by the instance
 * lock, and refuses changes while locked.
 */
package org.bradetia.jeb.tgeb;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSetImpl;

/** In-memory object set storage (insertion ordered) with an open/locked state. */
public class ObjSet implements ObjectSetImpl
{
    private final Set<EarlyBoundObject> content = new LinkedHashSet<>();
    private final Set<Object> keySet = new LinkedHashSet<>();
    private State state = State.open;

    @Override
    public synchronized Collection<EarlyBoundObject> getContent()
    {
        // Returns a read-only copy taken under the lock, so callers can iterate while other
        // threads add objects, and later additions do not show in it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(content));
    }

    @Override
    public synchronized void add(EarlyBoundObject object)
    {
        // A locked set rejects both adding objects and replacing keys; setState with open makes it
        // accept them again.
        if (state == State.locked)
        {
            throw new IllegalStateException("object set is locked, cannot add " + object.getPOID());
        }
        content.add(object);
    }

    @Override
    public synchronized Set<Object> getKeySet()
    {
        return Collections.unmodifiableSet(new LinkedHashSet<>(keySet));
    }

    @Override
    public synchronized void setKeySet(Set<?> keys)
    {
        if (state == State.locked)
        {
            throw new IllegalStateException("object set is locked, cannot change its key set");
        }
        keySet.clear();
        keySet.addAll(keys);
    }

    public synchronized void setState(State state)
    {
        this.state = state;
    }
}
