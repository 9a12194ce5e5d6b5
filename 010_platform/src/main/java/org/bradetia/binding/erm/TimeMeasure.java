/*
 * Wraps a double duration with a unit the caller must choose, such as a time unit from
 * javax.measure.
 */
package org.bradetia.binding.erm;

import javax.measure.quantity.Duration;
import javax.measure.unit.Unit;

import org.bradetia.lang.DoubleMeasure;

/** Time span as a double measure. */
public class TimeMeasure extends DoubleMeasure<Duration>
{
    private static final long serialVersionUID = 1L;

    public TimeMeasure( double value, Unit<Duration> unit )
    {
        super( value, unit );
    }
}
