package org.bradetia.lang;

import javax.measure.Measure;
import javax.measure.quantity.Quantity;
import javax.measure.unit.Unit;

/** A measure whose value is a double, converted between units by the unit's converter. */
public class DoubleMeasure<Q extends Quantity> extends Measure<Double, Q>
{
    private static final long serialVersionUID = 1L;

    private final double value;
    private final Unit<Q> unit;

    public DoubleMeasure(double value, Unit<Q> unit)
    {
        this.value = value;
        this.unit = unit;
    }

    public static <Q extends Quantity> DoubleMeasure<Q> valueOf(double value, Unit<Q> unit)
    {
        return new DoubleMeasure<>(value, unit);
    }

    /** The measure itself when it is a DoubleMeasure, else its double value in its own unit. */
    public static <Q extends Quantity> DoubleMeasure<Q> toDoubleMeasure(Measure<?, Q> measure)
    {
        if (measure instanceof DoubleMeasure)
        {
            // The same instance comes back, not a copy.
            return (DoubleMeasure<Q>) measure;
        }
        // Other measures are reduced to a double in their own unit, so any precision beyond a
        // double is lost.
        return new DoubleMeasure<>(measure.doubleValue(measure.getUnit()), measure.getUnit());
    }

    @Override
    public Double getValue()
    {
        return value;
    }

    @Override
    public Unit<Q> getUnit()
    {
        return unit;
    }

    @Override
    public DoubleMeasure<Q> to(Unit<Q> target)
    {
        // A new measure; this one keeps its value and unit.
        return new DoubleMeasure<>(doubleValue(target), target);
    }

    @Override
    public double doubleValue(Unit<Q> target)
    {
        // Equal units skip the converter, so the stored value is returned exactly.
        return unit.equals(target) ? value : unit.getConverterTo(target).convert(value);
    }
}
