/*
 * Finds bean attributes by scanning public instance methods for get, is and set names, pairing
 * getters with compatible setters. Results are cached per type and stop class in a concurrent map,
 * and every caller receives its own name-sorted TreeMap copy. extractValue looks an attribute up
 * this way and invokes its getter.
 */
package org.bradetia.jeb;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** Finds the bean attributes (getter/setter pairs) of API types, interfaces included, and reads their values. */
public final class AttributeExtractor
{
    /**
     * Keyed by the list [type, stopClass]; Arrays.asList accepts a null stopClass. Cached maps are
     * never handed out directly.
     */
    private static final Map<List<Class<?>>, Map<String, AttributeDescriptor>> cache = new ConcurrentHashMap<>();

    private AttributeExtractor()
    {
    }

    /** All attributes of the type, by name. */
    public static Map<String, AttributeDescriptor> getAttributesViaBeanInfo(Class<?> type) throws IntrospectionException
    {
        return getAttributesViaBeanInfo(type, null);
    }

    /** The attributes of the type without those that stopClass (and its supertypes) already declare. */
    public static Map<String, AttributeDescriptor> getAttributesViaBeanInfo(Class<?> type, Class<?> stopClass) throws IntrospectionException
    {
        List<Class<?>> key = Arrays.asList(type, stopClass);
        // Concurrent first calls may both introspect; each builds its map from the same methods,
        // so whichever put lands last serves later calls.
        Map<String, AttributeDescriptor> known = cache.get(key);
        if (known == null)
        {
            known = introspect(type, stopClass);
            cache.put(key, known);
        }
        // A copy, so callers may change the map without touching the cache.
        return new TreeMap<>(known);
    }

    private static Map<String, AttributeDescriptor> introspect(Class<?> type, Class<?> stopClass) throws IntrospectionException
    {
        Map<String, Method> getters = new HashMap<>();
        Map<String, Method> setters = new HashMap<>();
        // getMethods covers public inherited and interface methods; bridge methods are skipped so
        // covariant overrides do not add a second, wider getter.
        for (Method m : type.getMethods())
        {
            if (Modifier.isStatic(m.getModifiers()) || m.isBridge())
            {
                continue;
            }
            String n = m.getName();
            // getName gives "name", getURL gives "URL"; is-getters count only with a boolean or
            // Boolean return.
            if (m.getParameterCount() == 0 && n.startsWith("get") && n.length() > 3 && m.getReturnType() != void.class)
            {
                // Keeps the getter with the narrowest return type: getFoo() returning Object then
                // String keeps the String one, and equal types let the later method replace the
                // earlier.
                putMostSpecific(getters, decapitalize(n.substring(3)), m);
            }
            else if (m.getParameterCount() == 0 && n.startsWith("is") && n.length() > 2
                    && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class))
            {
                putMostSpecific(getters, decapitalize(n.substring(2)), m);
            }
            else if (m.getParameterCount() == 1 && n.startsWith("set") && n.length() > 3 && m.getReturnType() == void.class)
            {
                // Only the first setter seen per name is kept; a mismatched overload is corrected
                // below. Setters without a getter never become attributes.
                setters.putIfAbsent(decapitalize(n.substring(3)), m);
            }
        }
        // Drops the "class" attribute from getClass.
        getters.remove("class");
        // The stop class is introspected with no stop of its own; only its attribute names matter
        // for the exclusion.
        Map<String, AttributeDescriptor> stop = stopClass == null ? new HashMap<>() : getAttributesViaBeanInfo(stopClass, null);
        Map<String, AttributeDescriptor> result = new TreeMap<>();
        for (Map.Entry<String, Method> e : getters.entrySet())
        {
            if (stop.containsKey(e.getKey()))
            {
                continue;
            }
            Class<?> propertyType = e.getValue().getReturnType();
            Method setter = setters.get(e.getKey());
            // If the first setter cannot take the getter's type, e.g. setValue(Integer) beside
            // getValue() returning String, setValue(String) is looked up instead; if none exists,
            // introspection fails.
            if (setter != null && !setter.getParameterTypes()[0].isAssignableFrom(propertyType))
            {
                try
                {
                    setter = type.getMethod(setter.getName(), propertyType);
                }
                catch (NoSuchMethodException ex)
                {
                    throw new IntrospectionException("type mismatch between read and write methods of " + e.getKey() + " in " + type.getName());
                }
            }
            result.put(e.getKey(), new AttributeDescriptor(e.getKey(), propertyType, e.getValue(), setter));
        }
        return result;
    }

    /** Reads the named attribute of obj through the getter of apiClass and checks it against resultType. */
    public static <T> T extractValue(String attributeName, Class<?> apiClass, Object obj, Class<T> resultType)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ClassNotFoundException
    {
        // Without apiClass the object's runtime class is introspected.
        Class<?> type = apiClass != null ? apiClass : obj.getClass();
        AttributeDescriptor d;
        try
        {
            d = getAttributesViaBeanInfo(type).get(attributeName);
        }
        catch (IntrospectionException ex)
        {
            // Only the message of the introspection failure is carried over.
            throw new NoSuchMethodException(ex.getMessage());
        }
        if (d == null)
        {
            throw new NoSuchMethodException("no attribute " + attributeName + " in " + type.getName());
        }
        // Getter failures surface as InvocationTargetException, and a value not of resultType as
        // ClassCastException.
        return resultType.cast(d.getReadMethod().invoke(obj));
    }

    private static void putMostSpecific(Map<String, Method> getters, String name, Method m)
    {
        Method old = getters.get(name);
        if (old == null || old.getReturnType().isAssignableFrom(m.getReturnType()))
        {
            getters.put(name, m);
        }
    }

    /**
     * Two leading capitals keep the name unchanged ("URL"); otherwise only the first letter is
     * lowered ("Name" to "name"). Callers never pass an empty string.
     */
    private static String decapitalize(String s)
    {
        if (s.length() > 1 && Character.isUpperCase(s.charAt(0)) && Character.isUpperCase(s.charAt(1)))
        {
            return s;
        }
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }
}
