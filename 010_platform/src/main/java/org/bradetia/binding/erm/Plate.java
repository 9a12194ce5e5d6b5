/*
 * Plate attributes: bounding-box dimensions, mass, material offset and another plate serving as
 * its moulded surface.
 */
package org.bradetia.binding.erm;

/** Steel plate of a ship's structure. */
public interface Plate extends InformationObject
{
    BoundingBox getDimensions();

    void setDimensions( BoundingBox dimensions );

    void setMass( double mass );

    void setMaterialOffset( double materialOffset );

    void setMouldedSurface( Plate mouldedSurface );
}
