/*
 * Dimensionless double measure: the constructor always uses Unit.ONE, so a ratio of 0.25 is stored
 * as 0.25 with no unit.
 */
package org.bradetia.binding.erm;

import javax.measure.quantity.Dimensionless;
import javax.measure.unit.Unit;

import org.bradetia.lang.DoubleMeasure;

/** Dimensionless ratio as a double measure. */
public class RatioMeasure extends DoubleMeasure<Dimensionless>
{
    private static final long serialVersionUID = 1L;

    public RatioMeasure( double value )
    {
        super( value, Unit.ONE );
    }
}
