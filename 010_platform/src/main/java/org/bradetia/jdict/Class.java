package org.bradetia.jdict;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** A class of the type dictionary: named in its package, with a supertype, fields, interfaces and enum values. */
public class Class
{
    // the declared order thePackage, name, superType is the constructor order (used by the REST deserializer)
    private final Package thePackage;
    /**
     * This is the simple name; getName adds the package prefix.
     */
    private final String name;
    private Class superType;
    private final List<Field> fields = new ArrayList<>();
    private final List<Class> interfaces = new ArrayList<>();
    private final Set<String> enumValues = new LinkedHashSet<>();
    private String documentation;
    private boolean simpleType;
    private boolean isInterface;
    private boolean fullyDefined;
    private Class componentType;

    /** Supertype of array types ({@code T[]}). */
    public static final Class ARRAY = container("Array");
    /** Supertype of collection types ({@code T{}}). */
    public static final Class COLLECTION = container("Collection");
    /** Supertype of map types ({@code T<>}). */
    public static final Class MAP = container("Map");

    /** The XML Schema built-in simple types, in package {@link Package#atl_lang}. */
    public static final Class[] primitives = {
        simple("string"), simple("boolean"), simple("int"), simple("integer"), simple("long"), simple("short"),
        simple("byte"), simple("double"), simple("float"), simple("decimal"), simple("date"), simple("dateTime"),
        simple("time"), simple("duration"), simple("anyURI"), simple("base64Binary"), simple("anyType")
    };

    /**
     * Like the three-argument constructor, this registers the class in its package.
     */
    public Class(Package thePackage, String name)
    {
        this(thePackage, name, null);
    }

    public Class(Package thePackage, String name, Class superType)
    {
        this.thePackage = thePackage;
        this.name = Objects.requireNonNull(name, "class name");
        this.superType = superType;
        // Registering makes the class findable by simple name. If the package already holds a
        // class of that name, the earlier one stays registered.
        if (thePackage != null)
        {
            thePackage.addClass(this);
        }
    }

    /**
     * Builds a built-in simple type, which is complete as soon as it is made.
     */
    private static Class simple(String name)
    {
        Class c = new Class(Package.atl_lang, name);
        c.simpleType = true;
        c.fullyDefined = true;
        return c;
    }

    /**
     * Builds a container supertype. It is marked as an interface because values are only ever of a
     * concrete container type.
     */
    private static Class container(String name)
    {
        Class c = new Class(Package.atl_lang, name);
        c.isInterface = true;
        c.fullyDefined = true;
        return c;
    }

    public Package getPackage()
    {
        return thePackage;
    }

    /** The qualified name: package name and simple name. */
    public String getName()
    {
        return thePackage == null ? name : thePackage.getName() + "." + name;
    }

    public String getSimpleName()
    {
        return name;
    }

    public Class getSuperclass()
    {
        return superType;
    }

    public void setSuperclass(Class superType)
    {
        this.superType = superType;
    }

    /**
     * Returns a copy, so changing the array does not change the class.
     */
    public Field[] getFields()
    {
        return fields.toArray(new Field[0]);
    }

    /**
     * Replaces all fields. Null leaves the class with no fields.
     */
    public void setFields(List<Field> newFields)
    {
        fields.clear();
        if (newFields != null)
        {
            fields.addAll(newFields);
        }
    }

    /** The fields declared by the supertypes, nearest supertype first. */
    public List<Field> getInheritedFields()
    {
        List<Field> inherited = new ArrayList<>();
        Set<Class> visited = new LinkedHashSet<>();
        // The visited set ends the walk if a supertype chain loops back on itself, so a cyclic
        // schema cannot make this loop forever.
        for (Class c = superType; c != null && visited.add(c); c = c.getSuperclass())
        {
            Collections.addAll(inherited, c.getFields());
        }
        return inherited;
    }

    public Class[] getInterfaces()
    {
        return interfaces.toArray(new Class[0]);
    }

    public Set<String> getEnumValues()
    {
        return Collections.unmodifiableSet(enumValues);
    }

    /**
     * Replaces all values and keeps their order. Null or empty makes the class a non-enum.
     */
    public void setEnumValues(Set<String> values)
    {
        enumValues.clear();
        if (values != null)
        {
            enumValues.addAll(values);
        }
    }

    public boolean isEnum()
    {
        return !enumValues.isEmpty();
    }

    /** Whether this is an array, collection or map type. */
    public boolean isCollection()
    {
        // Container types made by findComplexClass have a container supertype. The name test also
        // catches types such as "Item{}" that were created without one.
        return superType == ARRAY || superType == COLLECTION || superType == MAP
                || !Package.removeCollectionSymbols(name).equals(name);
    }

    public String getDocumentation()
    {
        return documentation;
    }

    public void setDocumentation(String documentation)
    {
        this.documentation = documentation;
    }

    public void setSimpleType(boolean simpleType)
    {
        this.simpleType = simpleType;
    }

    public void setInterface(boolean isInterface)
    {
        this.isInterface = isInterface;
    }

    public void setFullyDefined(boolean fullyDefined)
    {
        this.fullyDefined = fullyDefined;
    }

    public void setComponentType(Class componentType)
    {
        this.componentType = componentType;
    }

    /** The innermost component type of a (nested) container type; the class itself if it has none. */
    public Class getLeafComponentType()
    {
        Class c = this;
        // Only a component type that points to itself is guarded against. Longer component cycles
        // are not checked.
        while (c.componentType != null && c.componentType != c)
        {
            c = c.componentType;
        }
        return c;
    }

    @Override
    public boolean equals(Object o)
    {
        // Identity is the qualified name, so two instances with the same package and simple name
        // are equal.
        return o instanceof Class && ((Class) o).getName().equals(getName());
    }

    @Override
    public int hashCode()
    {
        return getName().hashCode();
    }

    @Override
    public String toString()
    {
        return getName();
    }
}
