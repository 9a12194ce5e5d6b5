/*
 * Holds one field of a type-dictionary class: its declaring class, type and name are fixed at
 * construction, while documentation stays settable afterwards.
 */
package org.bradetia.jdict;

/** A field (property) of a type dictionary class. */
public class Field
{
    private final Class declaringClass;
    private final Class type;
    private final String name;
    private String documentation;

    public Field(Class declaringClass, Class type, String name)
    {
        this.declaringClass = declaringClass;
        this.type = type;
        this.name = name;
    }

    public Class getDeclaringClass()
    {
        return declaringClass;
    }

    public Class getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getDocumentation()
    {
        return documentation;
    }

    public void setDocumentation(String documentation)
    {
        this.documentation = documentation;
    }

    @Override
    public String toString()
    {
        // Builds declaringClass.simpleName + "." + name + ":" + type.simpleName, e.g.
        // Order.items:Item{}; a null declaring class drops the prefix and a null type prints "?".
        return (declaringClass == null ? "" : declaringClass.getSimpleName() + ".") + name + ":" + (type == null ? "?" : type.getSimpleName());
    }
}
