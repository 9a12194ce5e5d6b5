package org.bradetia.binding.erm;

import org.bradetia.binding.BuiltinType;

/** ERM built-in type PositionPlane. */
public interface PositionPlane extends Instance, BuiltinType
{
}
