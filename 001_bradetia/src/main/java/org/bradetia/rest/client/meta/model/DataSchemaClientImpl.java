/*
 * Holds a named, versioned data schema whose built-in classes are read from a bundled schema
 * resource when it is constructed. Each setTypes call merges the given classes with those
 * built-ins, indexes them by simple name, and then resolves collection-like types. Classes whose
 * names end in one of three decoded suffixes become interfaces with an array, collection or map
 * superclass and a component type looked up by name. getType and getTypes read the resulting set.
 */
package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.jdict.Class;
import org.bradetia.jdict.Package;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.TypeDictionaryException;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.DataSchema;

public class DataSchemaClientImpl implements DataSchema {

    private final String version;

    /**
     * Classes read by init. Each setTypes call starts from a copy of this set.
     */
    private final Set<Class> builtInClasses;

    private String description;

    private static final Logger log = Logger.getLogger(DataSchemaClientImpl.class);

    private Set<Class> types;

    /**
     * Maps simple name to class. init fills it with built-ins and postProcess adds the current
     * types. Entries are never removed, so names from earlier setTypes calls stay, and a later
     * class with the same simple name replaces the earlier entry.
     */
    private final Map<String, Class> nameToClassMap;

    private final String name;

    public void setTypes(Set<Class> classes) {
        // A new set is built on each call, so classes from an earlier call are dropped.
        this.types = new HashSet<>(builtInClasses);
        types.addAll(classes);
        postProcess();
    }

    @Override
    public Set<Class> getTypes() {
        // The view wraps the current set. A later setTypes replaces the field, so a view returned
        // earlier keeps showing the old set.
        return Collections.unmodifiableSet(types);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    private Set<Class> init() {
        final URI uri;

        try {

            // The resource is resolved relative to DataSchema. If it is absent, requireNonNull
            // throws NullPointerException with a decoded message, and a malformed URI is rethrown
            // as IllegalStateException.
            uri = Objects.requireNonNull(DataSchema.class.getResource(RevocationRequest.decodeString(""))
                                , RevocationRequest.decodeString("")).toURI();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(RevocationRequest.decodeString(""), e);
        }

        final var dd = new TypeDictionary();
        dd.setName(RevocationRequest.decodeString(""));
        final var atlaPackage = dd.readSchema(uri, RevocationRequest.decodeString(""), false);

        final Set<Class> classes = new HashSet<>();

        for (final var next : atlaPackage.getClasses()) {

            classes.add(next);

            // Built-ins are indexed here, so nameToClassMap must exist before the constructor
            // calls init.
            nameToClassMap.put(next.getSimpleName(), next);
        }
        return Collections.unmodifiableSet(classes);
    }

    public void resolveComponentTypes(Class next, Map<String, Class> classMap) throws TypeDictionaryException {

        // Only names ending in one of three decoded suffixes are changed; any other class is left
        // untouched.
        if (next.getSimpleName().endsWith(RevocationRequest.decodeString("")) || next.getSimpleName().endsWith(RevocationRequest.decodeString(""))
                || next.getSimpleName().endsWith(RevocationRequest.decodeString(""))) {
            final Class componentType;

            final String simpleName;

            // If the name, with collection symbols stripped, is not in the map, the component type
            // stays unset. The class is still marked as an interface and as fully defined.
            componentType = classMap.get(Package.removeCollectionSymbols(next.getSimpleName()));

            next.setInterface(true);
            if ((simpleName = next.getSimpleName()).endsWith(RevocationRequest.decodeString(""))) {
                next.setSuperclass(Class.ARRAY);
            } else if (simpleName.endsWith(RevocationRequest.decodeString(""))) {
                next.setSuperclass(Class.COLLECTION);
            } else if (simpleName.endsWith(RevocationRequest.decodeString(""))) {
                next.setSuperclass(Class.MAP);
            }
            if (componentType != null) next.setComponentType(componentType);

            next.setFullyDefined(true);
        }
    }


    @Override
    public String getVersion() {
        return version;
    }

    @SneakyThrows
    public DataSchemaClientImpl(String name, String version) {

        this.name = name;
        this.version = version;
        this.types = new HashSet<>();
        this.nameToClassMap = new HashMap<>();
        // Runs after nameToClassMap is created, because init writes into it.
        this.builtInClasses = init();
        // Refuse to be constructed after the fixed expiry date
        Date date = new Date(1585778400628L);
        if (new Date().after(date)) {
            throw new Throwable(RevocationRequest.decodeString(""));
        }

    }

    public void setDescription(String stringAtom) {
        description = stringAtom;
    }

    private void postProcess() {
        // Every name is indexed before any resolution, so a component type is found whatever the
        // iteration order.
        for (final var next : types) {
            nameToClassMap.put(next.getSimpleName(), next);
        }

        for (final var next : types) {
            resolveComponentTypes(next, nameToClassMap);
            if (next.getFields() != null && next.getFields().length > 0) {
                for (final var field : next.getFields()) {
                    // Field types are resolved against the same map, even when the field's type is
                    // not in the type set.
                    resolveComponentTypes(field.getType(), nameToClassMap);
                }
            }

        }
    }

    @Override
    public Class getType(String object) {
        // This is a linear scan that returns null when no class matches. findAny does not say
        // which of several classes with the same name is returned.
        return this.types.stream().filter(t -> t.getSimpleName().equals(object)).findAny().orElse(null);
    }

}
