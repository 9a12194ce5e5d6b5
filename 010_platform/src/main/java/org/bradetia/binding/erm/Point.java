/*
 * Built-in point type exposing its three coordinates as boxed doubles.
 */
package org.bradetia.binding.erm;

import org.bradetia.binding.BuiltinType;

/** Point in space. */
public interface Point extends Instance, BuiltinType
{
    Double getX();

    Double getY();

    Double getZ();
}
