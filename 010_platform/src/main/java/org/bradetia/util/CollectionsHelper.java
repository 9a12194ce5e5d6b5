package org.bradetia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.bradetia.util.reflect.ClassHelper;

/** Collection building and inspection helpers. */
public final class CollectionsHelper
{
    private CollectionsHelper()
    {
    }

    public static boolean isNullOrEmpty(Collection<?> c)
    {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c)
    {
        return !isNullOrEmpty(c);
    }

    public static boolean isNullOrEmpty(Map<?, ?> m)
    {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> m)
    {
        return !isNullOrEmpty(m);
    }

    /** An insertion-ordered map of the given pairs. */
    @SafeVarargs
    public static <K, V> Map<K, V> newMap(Pair<K, V>... pairs)
    {
        Map<K, V> map = new LinkedHashMap<>();
        // A repeated key replaces the value but keeps the position of its first occurrence.
        for (Pair<K, V> p : pairs)
        {
            map.put(p.getKey(), p.getValue());
        }
        return map;
    }

    /** An insertion-ordered set of the given items. */
    @SafeVarargs
    public static <T> Set<T> newSet(T... items)
    {
        // Duplicates are dropped; the first position wins.
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    /** Both collections in one: a set when the first is a set, a list otherwise. */
    public static <T> Collection<T> concat(Collection<? extends T> first, Collection<? extends T> second)
    {
        // A null first gives a list. Duplicates are dropped only when first is a Set, even if
        // second is a list. Both null give an empty list.
        Collection<T> result = first instanceof Set ? new LinkedHashSet<>() : new ArrayList<>();
        if (first != null)
        {
            result.addAll(first);
        }
        if (second != null)
        {
            result.addAll(second);
        }
        return result;
    }

    /** A reversed copy of the list. */
    public static <T> List<T> reverse(List<T> list)
    {
        List<T> result = new ArrayList<>(list);
        Collections.reverse(result);
        return result;
    }

    /** One line per entry, keys padded to a common column width. */
    public static String formatAsColumns(Map<?, ?> map)
    {
        int width = 0;
        for (Object k : map.keySet())
        {
            width = Math.max(width, String.valueOf(k).length());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<?, ?> e : map.entrySet())
        {
            // Math.max keeps the width at least 1: width 0 would make the pattern "%-0s", which
            // Formatter rejects. Every line starts with a linefeed, so an empty map gives "".
            // Example: keys "a" and "abc" give width 3, and entry a=1 becomes "a    1".
            sb.append(StringHelper.LINEFEED).append(String.format("%-" + Math.max(width, 1) + "s  %s", e.getKey(), e.getValue()));
        }
        return sb.toString();
    }

    /** The most specific common class of the non-null leaf items, looking into nested collections; Object when there are none. */
    public static Class<?> getLeafItemType(Collection<?> c)
    {
        Class<?> common = null;
        for (Object leaf : leaves(c, new ArrayList<>()))
        {
            // The first leaf's class is the starting point, and each further leaf can only widen
            // it.
            common = common == null ? leaf.getClass() : ClassHelper.findCommonAncestor(common, leaf.getClass());
        }
        return common == null ? Object.class : common;
    }

    /**
     * Appends to into and returns it, so the recursion fills one shared list.
     */
    private static List<Object> leaves(Collection<?> c, List<Object> into)
    {
        if (c != null)
        {
            for (Object item : c)
            {
                if (item instanceof Collection)
                {
                    // Nested collections are flattened at any depth; null items are skipped.
                    leaves((Collection<?>) item, into);
                }
                else if (item != null)
                {
                    into.add(item);
                }
            }
        }
        return into;
    }
}
