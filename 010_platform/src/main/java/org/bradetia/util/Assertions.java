package org.bradetia.util;

import java.util.function.Supplier;

/** Argument checks that fail with an IllegalArgumentException carrying the given message. */
public final class Assertions
{
    private Assertions()
    {
    }

    /** The supplied value, or an IllegalArgumentException with {@code message} when it is null. */
    public static <T> T check(String message, Supplier<T> supplier)
    {
        // The supplier is called exactly once, and its value is returned as is.
        T value = supplier.get();
        if (value == null)
        {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * Throws the same exception type as check, so callers can handle both alike.
     */
    public static void isTrue(String message, boolean condition)
    {
        if (!condition)
        {
            throw new IllegalArgumentException(message);
        }
    }
}
