package org.bradetia.jeb;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;

/** Loads objects that are referenced by POID but not yet present in an object set. */
public interface ObjectLoader
{
    <T extends BoundObjectInstance> T loadObject(POID<T> poid, BoundObjectInstance context) throws ObjectNotFoundException;

    <T extends BoundObjectInstance> T loadObject(POID<T> poid, BoundObjectInstance context, boolean doLoad) throws ObjectNotFoundException;
}
