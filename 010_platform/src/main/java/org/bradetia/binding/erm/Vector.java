package org.bradetia.binding.erm;

import org.bradetia.binding.BuiltinType;

/** ERM built-in type Vector. */
public interface Vector extends Instance, BuiltinType
{
}
