package org.bradetia.util.geom;

/** Numeric helpers for vector values. */
public final class Vectors
{
    private Vectors()
    {
    }

    /** {@code value} rounded to steps of {@code 1/factor} (factor 1e3 keeps three decimals). */
    public static double round(double value, double factor)
    {
        // Math.round rounds halves up: 2.5 becomes 3 and -2.5 becomes -2. A factor of 0 gives NaN.
        return Math.round(value * factor) / factor;
    }
}
