/*
 * Wraps a double mass with a unit the caller must choose; no default unit is offered.
 */
package org.bradetia.binding.erm;

import javax.measure.quantity.Mass;
import javax.measure.unit.Unit;

import org.bradetia.lang.DoubleMeasure;

/** Mass as a double measure. */
public class MassMeasure extends DoubleMeasure<Mass>
{
    private static final long serialVersionUID = 1L;

    public MassMeasure( double value, Unit<Mass> unit )
    {
        super( value, unit );
    }
}
