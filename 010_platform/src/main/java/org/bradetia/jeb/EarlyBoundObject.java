package org.bradetia.jeb;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.TimeStamp;

/** An object bound to a compiled API type that lives in an {@link ObjectSet}. */
public interface EarlyBoundObject extends BoundObjectInstance
{
    /**
     * Nothing in this interface calls commit; implementations decide what it persists.
     */
    void commit();

    /** The version time stamp of this object. */
    default TimeStamp getVTS()
    {
        return getPOID().getVTS();
    }

    /** Resolves a reference: first in the registry of this object's set, then through the set's object loader. */
    default Object resolveObjRef(POID poid)
    {
        ObjectSet os = getObjectSet();
        if (os == null)
        {
            throw new IllegalStateException("object " + getPOID() + " belongs to no object set");
        }
        Object found = os.getRegistry().lookup(poid);
        // A registry hit wins; with no loader a miss returns null instead of loading.
        if (found != null || os.getObjectLoader() == null)
        {
            return found;
        }
        try
        {
            return os.getObjectLoader().loadObject(poid, this);
        }
        catch (ObjectNotFoundException ex)
        {
            return null;
        }
    }
}
