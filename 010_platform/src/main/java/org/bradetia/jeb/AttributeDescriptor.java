package org.bradetia.jeb;

import java.beans.Transient;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** A bean attribute of an API type: its name, type and accessor methods. */
public class AttributeDescriptor
{
    private final String name;
    private final Class<?> propertyType;
    private final Method readMethod;
    private final Method writeMethod;

    public AttributeDescriptor(String name, Class<?> propertyType, Method readMethod, Method writeMethod)
    {
        this.name = name;
        this.propertyType = propertyType;
        this.readMethod = readMethod;
        this.writeMethod = writeMethod;
    }

    public String getName()
    {
        return name;
    }

    public Class<?> getPropertyType()
    {
        return propertyType;
    }

    public Method getReadMethod()
    {
        return readMethod;
    }

    public Method getWriteMethod()
    {
        return writeMethod;
    }

    public boolean isWritable()
    {
        return writeMethod != null;
    }

    /**
     * Whether the attribute is transient for this object: its getter in the object's class is marked
     * {@link TransientAttribute} or {@link Transient}, or the backing field is declared transient.
     */
    public boolean isTransient(Object object)
    {
        if (object == null || readMethod == null)
        {
            return false;
        }
        try
        {
            // The getter is looked up again on the runtime class, so annotations on an override in
            // a subclass count. Only public methods are found, and a missing one means not
            // transient.
            Method m = object.getClass().getMethod(readMethod.getName());
            if (m.isAnnotationPresent(TransientAttribute.class) || m.isAnnotationPresent(Transient.class))
            {
                return true;
            }
        }
        catch (NoSuchMethodException ex)
        {
            return false;
        }
        // The nearest class declaring a field of the attribute's name decides. Fields further up
        // the hierarchy are not consulted.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            try
            {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                return Modifier.isTransient(f.getModifiers()) || f.isAnnotationPresent(TransientAttribute.class);
            }
            catch (NoSuchFieldException ex)
            {
                // look in the superclass
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return name + ":" + (propertyType == null ? "?" : propertyType.getSimpleName());
    }
}
