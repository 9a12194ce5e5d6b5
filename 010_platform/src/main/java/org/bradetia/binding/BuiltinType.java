package org.bradetia.binding;

/** Marks the built-in value types (points, vectors, boxes) that are serialized wherever they are held. */
public interface BuiltinType
{
}
