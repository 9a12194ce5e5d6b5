package org.bradetia.util;

import org.apache.commons.lang3.ArrayUtils;

/** Array helpers. */
public final class ArraysHelper
{
    private ArraysHelper()
    {
    }

    public static boolean isNotEmpty(Object[] array)
    {
        return ArrayUtils.isNotEmpty(array);
    }

    /** A new array of the first array's type holding its items followed by {@code items}. */
    @SafeVarargs
    public static <T> T[] appendAll(T[] array, T... items)
    {
        // When either array is null, ArrayUtils.addAll returns a copy of the other; both null give
        // null.
        return ArrayUtils.addAll(array, items);
    }

    /** A new array of the first array's type holding the items of both. */
    public static <T> T[] concat(T[] first, T[] second)
    {
        return ArrayUtils.addAll(first, second);
    }
}
