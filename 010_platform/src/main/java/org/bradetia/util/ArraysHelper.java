package org.bradetia.util;

import java.util.Arrays;

/** Array helpers. */
public final class ArraysHelper
{
    private ArraysHelper()
    {
    }

    public static boolean isNotEmpty(Object[] array)
    {
        return array != null && array.length > 0;
    }

    /** A new array of the first array's type holding its items followed by {@code items}. */
    @SafeVarargs
    public static <T> T[] appendAll(T[] array, T... items)
    {
        T[] result = Arrays.copyOf(array, array.length + items.length);
        System.arraycopy(items, 0, result, array.length, items.length);
        return result;
    }

    /** A new array of the first array's type holding the items of both. */
    public static <T> T[] concat(T[] first, T[] second)
    {
        return appendAll(first, second);
    }
}
