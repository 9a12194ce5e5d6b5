package org.bradetia.util.reflect;

/** Class hierarchy helpers. */
public final class ClassHelper
{
    private ClassHelper()
    {
    }

    /** The nearest superclass of {@code a} (or {@code a} itself) that {@code b} is assignable to. */
    public static Class<?> findCommonAncestor(Class<?> a, Class<?> b)
    {
        Class<?> c = a;
        while (c != null && !c.isAssignableFrom(b))
        {
            c = c.getSuperclass();
        }
        // c is null only when a is null, or an interface or primitive not above b, or b is
        // primitive.
        return c == null ? Object.class : c;
    }
}
