package org.bradetia.jdict;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A package of the type dictionary: the classes read from one schema, by simple name. */
public class Package
{
    /** The package of the language's built-in types (simple types and container supertypes). */
    public static final Package atl_lang = new Package(null, "atl.lang");

    private final TypeDictionary typeDictionary;
    private final String name;
    private final Map<String, Class> classes = new LinkedHashMap<>();
    /**
     * Entities are also kept in the classes map. This set only marks which of them are entities.
     */
    private final Set<Class> entityClasses = new LinkedHashSet<>();
    private Schema schema;
    private String structuredComment;

    /**
     * The built-in package is created with no dictionary, so it is not registered in any
     * dictionary.
     */
    public Package(TypeDictionary typeDictionary, String name)
    {
        this.typeDictionary = typeDictionary;
        this.name = name;
        if (typeDictionary != null)
        {
            typeDictionary.addPackage(this);
        }
    }

    /** The type name without the container symbols {@code []}, {@code {}} and {@code <>}. */
    public static String removeCollectionSymbols(String typeName)
    {
        // For example "Item[]{}" becomes "Item". All symbols are removed wherever they occur, not
        // only at the end.
        return typeName.replaceAll("\\[\\]|\\{\\}|<>", "");
    }

    public String getName()
    {
        return name;
    }

    public TypeDictionary getTypeDictionary()
    {
        return typeDictionary;
    }

    public Schema getSchema()
    {
        return schema;
    }

    void setSchema(Schema schema)
    {
        this.schema = schema;
    }

    public String getSchemaVersion()
    {
        return schema == null ? null : schema.getVersion();
    }

    /** The documentation of the schema the package was read from. */
    public String getStructuredComment()
    {
        return structuredComment;
    }

    void setStructuredComment(String structuredComment)
    {
        this.structuredComment = structuredComment;
    }

    synchronized void addClass(Class c)
    {
        // The first class with a given simple name wins, and later ones are not registered.
        classes.putIfAbsent(c.getSimpleName(), c);
    }

    void addEntityClass(Class c)
    {
        entityClasses.add(c);
    }

    public synchronized Class[] getClasses()
    {
        return classes.values().toArray(new Class[0]);
    }

    /** The classes declared as top-level elements (entities) of the schema. */
    public Collection<Class> getEntityClasses()
    {
        // Returns a copy, so callers cannot change the entity set.
        return new ArrayList<>(entityClasses);
    }

    /** The types the schema defines that are not entities. */
    public synchronized Collection<Class> getDefinedTypes()
    {
        List<Class> types = new ArrayList<>(classes.values());
        types.removeAll(entityClasses);
        return types;
    }

    /** Finds a class by simple or qualified name: in this package, else among the built-in types; null if unknown. */
    public synchronized Class findClass(String className)
    {
        // For example, in package "ship", "ship.Hull" and "Hull" both look up "Hull".
        String simple = className.startsWith(name + ".") ? className.substring(name.length() + 1) : className;
        Class c = classes.get(simple);
        // The built-in package has no fallback, which prevents it from searching itself again.
        if (c == null && this != atl_lang)
        {
            String builtin = simple.startsWith(atl_lang.name + ".") ? simple.substring(atl_lang.name.length() + 1) : simple;
            // The XML Schema simple types are checked first. After that come types added later to
            // the built-in package, such as matches of the built-in properties file.
            for (Class p : Class.primitives)
            {
                if (p.getSimpleName().equals(builtin))
                {
                    return p;
                }
            }
            c = atl_lang.findClass(builtin);
        }
        return c;
    }

    /**
     * Finds a container type such as {@code Item{}} ({@code []} array, {@code {}} collection, {@code <>} map);
     * with create, a missing one is made with its component type and container supertype.
     */
    public synchronized Class findComplexClass(String typeName, boolean create)
    {
        Class c = findClass(typeName);
        if (c != null || !create)
        {
            return c;
        }
        // The container kind comes from the last suffix only. Any name not ending in "[]" or "<>"
        // becomes a collection.
        Class superType = typeName.endsWith("[]") ? Class.ARRAY : typeName.endsWith("<>") ? Class.MAP : Class.COLLECTION;
        c = new Class(this, typeName, superType);
        c.setInterface(true);
        // The component is the class with every symbol removed, so for "Item[]{}" it is Item, not
        // "Item[]". It is null if that class is unknown.
        c.setComponentType(findClass(removeCollectionSymbols(typeName)));
        return c;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
