/*
 * Climbs a class and its superclasses, checking at each level the generic superclass and then the
 * generic interfaces for a Collection type with one type argument. The first level whose argument
 * is a class or a parameterized type decides the result; a type variable there is skipped and the
 * climb continues, ending with Object.
 */
package org.bradetia.util.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

/** Reads type arguments that a class fixes in its declaration. */
public final class GenericsHelper
{
    private GenericsHelper()
    {
    }

    /** The item type a collection class binds ({@code class X extends ArrayList<Job>} gives Job); Object when unbound. */
    public static Class<?> getItemType(Class<?> type)
    {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
        {
            Type found = findCollectionArgument(c.getGenericSuperclass());
            for (Type i : c.getGenericInterfaces())
            {
                // Keeps a superclass match over any interface match, and the first matching
                // interface over later ones.
                found = found != null ? found : findCollectionArgument(i);
            }
            // For class X<T> extends ArrayList<T> the argument is a type variable, neither case
            // here, so the loop moves up and may end at Object.
            if (found instanceof Class)
            {
                return (Class<?>) found;
            }
            if (found instanceof ParameterizedType)
            {
                // For ArrayList<List<Job>> this gives the raw type List, not Job.
                return (Class<?>) ((ParameterizedType) found).getRawType();
            }
        }
        return Object.class;
    }

    private static Type findCollectionArgument(Type t)
    {
        if (t instanceof ParameterizedType)
        {
            ParameterizedType pt = (ParameterizedType) t;
            if (pt.getRawType() instanceof Class && Collection.class.isAssignableFrom((Class<?>) pt.getRawType())
                    && pt.getActualTypeArguments().length == 1)
            {
                return pt.getActualTypeArguments()[0];
            }
        }
        return null;
    }
}
