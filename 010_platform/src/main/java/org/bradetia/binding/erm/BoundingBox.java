package org.bradetia.binding.erm;

import org.bradetia.binding.BuiltinType;

/** Axis-parallel box given by its extents. */
public interface BoundingBox extends Instance, BuiltinType
{
    Double getExtentX();

    Double getExtentY();

    Double getExtentZ();

    /**
     * Sets all extents in one call, unlike the separate getters.
     */
    void setValue( Double[] value );
}
