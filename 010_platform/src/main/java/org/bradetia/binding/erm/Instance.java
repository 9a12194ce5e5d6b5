package org.bradetia.binding.erm;

import org.bradetia.binding.BoundObjectInstance;

/** Root of all ERM instances. */
public interface Instance extends BoundObjectInstance
{
}
