/*
 * Holds a data schema made of built-in classes, read from the bundled builtin.xsd, plus the
 * classes given to setTypes. The constructor loads the built-ins once and registers them by simple
 * name in a map that later processing also uses. Each setTypes call merges the given classes with
 * the built-ins. It then turns collection-style types, those named with "[]", "{}" or "<>", into
 * interfaces with an array, collection or map superclass and, where the map holds it, a component
 * type. getType scans only the current type set, which stays empty until setTypes runs.
 */
package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Field;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.TypeDictionaryException;
import org.bradetia.rest.model.meta.DataSchema;

public class DataSchemaClientImpl implements org.bradetia.rest.model.meta.DataSchema {

    private static final Logger log = Logger.getLogger(DataSchemaClientImpl.class);

    private final String name;
    private final String version;
    private String description;
    private Set<org.bradetia.jdict.Class> types;
    private final Map<String, org.bradetia.jdict.Class> nameToClassMap;
    private final Set<org.bradetia.jdict.Class> builtInClasses;

    /** Creates a new Data Schema instance. */
    public DataSchemaClientImpl(String name, String version) {

        this.name = name;
        this.version = version;

        // Both collections must exist before init runs, because init writes the built-ins into
        // nameToClassMap.
        types = new HashSet<>();
        nameToClassMap = new HashMap<>();

         // add built-in types to the data schema
        builtInClasses = init();

    }

    /**
     * Resolves builtin.xsd relative to the package of DataSchema; a missing resource raises
     * NullPointerException with the given message. Each class of the read package is registered by
     * simple name and returned in an unmodifiable set.
     */
    private Set<org.bradetia.jdict.Class> init() {
        
        URI buildInsSchemaURI;
        try {
                buildInsSchemaURI = Objects.requireNonNull(DataSchema.class.getResource("builtin.xsd"),
                        "cannot load built-ins schema definition")
                        .toURI();
        } catch (URISyntaxException ex) {
                throw new IllegalStateException("cannot determine URI of builtin.xsd", ex);
        }

        TypeDictionary builtin = new TypeDictionary();
        builtin.setName("builtin");
        org.bradetia.jdict.Package pkg = builtin.readSchema(buildInsSchemaURI, "org.bradetia.builtin", false);

        Set<org.bradetia.jdict.Class> localBuiltInClasses = new HashSet<>();
        for (org.bradetia.jdict.Class builtinClazz : pkg.getClasses()) {
            localBuiltInClasses.add(builtinClazz);
            nameToClassMap.put(builtinClazz.getSimpleName(), builtinClazz);
        }

        return Collections.unmodifiableSet(localBuiltInClasses);
    }


    /**
     * {@inheritDoc }
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getVersion() {
        return version;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }


    /**
     * {@inheritDoc }
     */
    @Override
    public Set<org.bradetia.jdict.Class> getTypes() {
        // The view wraps the current set object, which setTypes replaces, so a view taken earlier
        // keeps the old contents.
        return Collections.unmodifiableSet(types);
    }


    /**
     * {@inheritDoc }
     */
    @Override
    public org.bradetia.jdict.Class getType(String typeName) {
        // Linear scan by simple name; returns null when nothing matches, and any one of them when
        // several share the name.
        return types.stream().filter(c -> c.getSimpleName().equals(typeName)).findAny().orElse(null);
    }

    /**
     * Sets the type definitions, together with the built-in types.
     * @param types Set of type definitions
     */
    public void setTypes(Set<org.bradetia.jdict.Class> types) {

        // Starting from a copy of the built-ins keeps them in every type set. A null argument
        // fails in addAll, and the given classes are modified in place by postProcess.
        this.types = new HashSet<>(builtInClasses);
        this.types.addAll(types);
        postProcess();
    }

    /**
     * All names are registered before any resolution, because the set has no fixed order and a
     * collection type could otherwise come before its component. Field types are resolved too,
     * since they need not be members of the set.
     */
    private void postProcess() {
        for (org.bradetia.jdict.Class clazz : types) {
            nameToClassMap.put(clazz.getSimpleName(), clazz);
        }

        for (org.bradetia.jdict.Class clazz : types) {
            resolveComponentTypes(clazz, nameToClassMap);
            if (clazz.getFields() != null && clazz.getFields().length > 0) {
                for (Field field : clazz.getFields()) {
                    resolveComponentTypes(field.getType(), nameToClassMap);
                }
            }

        }
    }

    /**
     * For example, a name ending in "[]" gets ARRAY as its superclass, while one ending only in
     * "]" is still made an interface and marked fully defined but keeps its superclass. The
     * component name comes from Package.removeCollectionSymbols and is set only when the map holds
     * it.
     */
    public void resolveComponentTypes(org.bradetia.jdict.Class clazz, Map<String, org.bradetia.jdict.Class> nameToClassMap) throws TypeDictionaryException {
        if (clazz.getSimpleName().endsWith(">") || clazz.getSimpleName().endsWith("}") || clazz.getSimpleName().endsWith("]")) {
            String compTypeName = org.bradetia.jdict.Package.removeCollectionSymbols(clazz.getSimpleName());
            org.bradetia.jdict.Class compType = nameToClassMap.get(compTypeName);

            clazz.setInterface(true);
            String cName = clazz.getSimpleName();
            if (cName.endsWith("[]")) {
                clazz.setSuperclass(org.bradetia.jdict.Class.ARRAY);
            } else if (cName.endsWith("{}")) {
                clazz.setSuperclass(org.bradetia.jdict.Class.COLLECTION);
            } else if (cName.endsWith("<>")) {
                clazz.setSuperclass(org.bradetia.jdict.Class.MAP);
            }
            if (compType != null) {
                clazz.setComponentType(compType);
            }

            clazz.setFullyDefined(true);

        }
    }
}
