/*
 * Wraps a double length with its unit; a second constructor takes a bare number as metres.
 */
package org.bradetia.binding.erm;

import javax.measure.quantity.Length;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.bradetia.lang.DoubleMeasure;

/** Length as a double measure. */
public class LengthMeasure extends DoubleMeasure<Length>
{
    private static final long serialVersionUID = 1L;

    public LengthMeasure( double value, Unit<Length> unit )
    {
        super( value, unit );
    }

    /** Length in metres. */
    public LengthMeasure( double metres )
    {
        // Delegates to the two-argument form with SI.METER, so LengthMeasure(2.5) is 2.5 m.
        this( metres, SI.METER );
    }
}
