package org.bradetia.binding.erm;

import org.bradetia.binding.BuiltinType;

/** ERM built-in type PositionVector. */
public interface PositionVector extends Instance, BuiltinType
{
}
