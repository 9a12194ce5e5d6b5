/*
 * Tells the generic resource deserializer how to turn meta-service data schema JSON into type
 * dictionary objects. It maps JSON type names to the dictionary's Class and Field, renames
 * properties and routes them to reflected setters, and fixes constructor arguments so each new
 * Class lands in a package derived from the resource id. During deserialization, getClass and
 * getProxyClass pick client-side model classes, and createPOJO reuses classes already in the
 * schema package. extendMapOfDeserializedObjects seeds built-in and primitive types for id lookup,
 * and getFieldValue resolves collection-like type names. The constructor creates the schema
 * package and type dictionary, and these calls share them.
 */
package org.bradetia.rest.client.meta;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.jdict.Field;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.client.meta.model.DataSchemaClientProxy;
import org.bradetia.rest.client.meta.model.ProcessModelClientProxy;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.model.meta.ProcessModel;
import org.bradetia.util.CollectionsHelper;

/**
 * Extends {@link DefaultDeserializationConfig} for the {@link MetaClient}.
 * This class contains among others, information about property names, types, methods and constructors needed for the proper deserialization of data schemas as returned by the
 * meta service.
 */
public class MetaDataSchemaDeserializationConfig extends DefaultDeserializationConfig {

    private static final Logger log = Logger.getLogger(MetaDataSchemaDeserializationConfig.class);
    /**
     * Deserialized classes are looked up in this package; it stays null when the base id names no
     * data schema.
     */
    private org.bradetia.jdict.Package schemaPackage;
    /**
     * Owns the schema package and the built-in types read from builtin.xsd.
     */
    private final TypeDictionary typeDict ;

    /**
     * This constructor initializes the maps for method and constructor information
     * @param deserializer instance
     * @param jsonDataSetNode top most JSON node
     * @param baseId id string of top most JSON node
     */
    public MetaDataSchemaDeserializationConfig(ResourceDeserializer deserializer, JsonNode jsonDataSetNode, String baseId) {
        super(deserializer, jsonDataSetNode) ;

        // The JSON type names "Type" and "Property" become the dictionary's Class and Field.
        addTypeMapping("Type", org.bradetia.jdict.Class.class);
        addTypeMapping("Property", Field.class);
        typeDict = new TypeDictionary();

        Map<String, String> propertyToFieldNameMapping = CollectionsHelper.newMap(
                new Pair[] {Pair.of("properties", "fields")}
        );

        // A JSON "properties" member is written to the Class's "fields" field.
        addMappedFieldNames(org.bradetia.jdict.Class.class, propertyToFieldNameMapping);
        Method addInterfaces = null, setFields = null, setEnumValues = null;
        // The setters are looked up by reflection here, so a missing method makes construction
        // fail with IllegalStateException.
        try {
            addInterfaces = org.bradetia.jdict.Class.class.getMethod("addInterfaces", List.class);
        } catch (NoSuchMethodException | SecurityException ex) {
            throw new IllegalStateException("Class.addInterfaces() could not be retrieved", ex);
        }
        try {
            setFields = org.bradetia.jdict.Class.class.getMethod("setFields", List.class);
        } catch (NoSuchMethodException | SecurityException ex) {
            throw new IllegalStateException("Class.setFields() could not be retrieved", ex);
        }
        try {
            setEnumValues   = org.bradetia.jdict.Class.class.getMethod("setEnumValues", Set.class);
        } catch (NoSuchMethodException | SecurityException ex) {
            throw new IllegalStateException("Class.setEnumValues() could not be retrieved", ex);
        }

        Map<String, Method> staticMap = CollectionsHelper.newMap(
                Pair.of("interfaces", addInterfaces),
                Pair.of("fields", setFields),
                Pair.of("enumValues", setEnumValues)
        );
        addPredefinedSetter(org.bradetia.jdict.Class.class, staticMap);

        // Takes the path segment after "dataSchemas/". For baseId
        // "/meta/v1/dataSchemas/Sales/types", beginIndex is the index of "dataSchemas" plus 12 and
        // endIndex is the next slash, which gives "Sales" and the package
        // "org.bradetia.sales.data". Without "dataSchemas", beginIndex is the full length.
        int beginIndex = baseId.indexOf("dataSchemas") < 0 ? baseId.length() : baseId.indexOf("dataSchemas") + "dataSchemas".length() + 1;// 1 for slash
        int endIndex = baseId.indexOf('/', beginIndex);
        if (endIndex == -1) endIndex = baseId.length();

        // An empty segment, or a baseId without "dataSchemas", leaves schemaPackage null and
        // registers no constructor parameters.
        if (beginIndex < endIndex) {
            schemaPackage = new org.bradetia.jdict.Package(typeDict, "org.bradetia." + baseId.substring(beginIndex, endIndex).toLowerCase() + ".data");

            Map<String, Optional<Object>> classParameterNameValueMap = new HashMap<>(3);
            // thePackage is fixed to the schema package, while name and superType are registered
            // with empty values.
            classParameterNameValueMap.put("thePackage", Optional.of(schemaPackage));
            classParameterNameValueMap.put("name", Optional.empty());
            classParameterNameValueMap.put("superType", Optional.empty());
            addPredefinedConstructorParameter(org.bradetia.jdict.Class.class, classParameterNameValueMap);

            Map<String, Optional<Object>> fieldParameterNameValueMap = new HashMap<>(3);
            fieldParameterNameValueMap.put("declaringClass", Optional.empty());
            fieldParameterNameValueMap.put("type", Optional.empty());
            fieldParameterNameValueMap.put("name", Optional.empty());
            addPredefinedConstructorParameter(Field.class, fieldParameterNameValueMap);
        }
    }

    public org.bradetia.jdict.Package getSchemaPackage() {
        return schemaPackage;
    }

    @Override
    public Class getClass(String type) {
        // Tries org.bradetia.rest.client.meta.model.<type>ClientImpl, then
        // <type>DelegateClientImpl, then the default lookup; for "DataSchema" the first candidate
        // is DataSchemaClientImpl.
        String simpleClientClassName = type.endsWith("ClientImpl") ? type : type + "ClientImpl";
        Class result = null;
        try {
            result = Class.forName("org.bradetia.rest.client.meta.model." + simpleClientClassName);
        } catch (ClassNotFoundException ex) {
            String simpleDelegateClassName = type.endsWith("DelegateClientImpl") ? type : type + "DelegateClientImpl";
            try {
                result = Class.forName("org.bradetia.rest.client.meta.model." + simpleDelegateClassName);
            } catch (ClassNotFoundException e) {
                // no problem
                result = super.getClass(type);
            }
        }
        return result;
    }

    @Override
    public Class getProxyClass(String type) {
        // Only DataSchema and ProcessModel get client proxies; every other name uses the default.
        if (DataSchema.class.getSimpleName().equals(type)) {
            return DataSchemaClientProxy.class;
        } else if (ProcessModel.class.getSimpleName().equals(type)) {
            return ProcessModelClientProxy.class;
        } else
            return super.getProxyClass(type);
    }

    @Override
    public Object createProxy(JsonNode metaNode) {
        return super.createProxy(metaNode);
    }

    @Override
    public Pair<Object, Map<String, java.lang.reflect.Field>> createPOJO(Class<?> targetClass, String id, JsonNode meta) {
        // For Class targets the constructor arguments are resolved first, so the class can be
        // sought by package name plus "." plus name. A match is returned with its constructor
        // fields instead of a new instance, so a type met twice stays one object.
        if (org.bradetia.jdict.Class.class.isAssignableFrom(targetClass)) {
            Map<String, java.lang.reflect.Field> constructorFields = getConstructorParameters(targetClass);
            Map<String, Object> constructorParameterValues = getConstructorParameterValues(id, constructorFields, targetClass);

            org.bradetia.jdict.Package pkg = (org.bradetia.jdict.Package) constructorParameterValues.get("thePackage");
            String className = Optional.ofNullable(constructorParameterValues.get("name")).map (Object::toString).orElse(null);
            org.bradetia.jdict.Class cls = this.schemaPackage.findClass(pkg.getName() + "." + className);
            if (cls != null) {
                return Pair.of(cls, constructorFields);
            }
        }
        // Non-Class targets, and names not yet in the schema package, are built the default way.
        return super.createPOJO(targetClass, id, meta);
    }

    @Override
    protected final void addPredefinedConstructorParameter(Class classKey, Map<String, Optional<Object>> parameterNameValueMap) {
        super.addPredefinedConstructorParameter(classKey, parameterNameValueMap);
    }

    @Override
    protected final void addMappedFieldNames(Class classKey, Map<String, String> nameMapping) {
        super.addMappedFieldNames(classKey, nameMapping);
    }

    @Override
    protected final void addPredefinedSetter(Class classKey, Map<String, Method> setterSetterMap) {
        super.addPredefinedSetter(classKey, setterSetterMap);
    }

    @Override
    public void extendMapOfDeserializedObjects(Map<String, Object> idToObject) {
        URI builtinURI;
        try {
            // builtin.xsd is loaded from beside DataSchema's class; if it is absent,
            // requireNonNull throws NullPointerException with the given message.
            builtinURI = Objects.requireNonNull(DataSchema.class.getResource("builtin.xsd"), "cannot load built-in types schema").toURI();
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("cannot determine URI of builtin.xsd", ex);
        }
        // The schema is read into the same type dictionary each time this method runs.
        org.bradetia.jdict.Package builtIn = typeDict.readSchema(builtinURI, "org.bradetia", false);
        if (builtIn.getClasses() != null && builtIn.getClasses().length > 0) {
            for (org.bradetia.jdict.Class clazz : builtIn.getClasses()) {
                // Built-in classes are keyed by simple name, so JSON references can resolve to
                // them by id.
                idToObject.put(clazz.getSimpleName(), clazz);
            }
        }
        // Primitives are added after the built-ins, so a primitive replaces a built-in of the same
        // simple name.
        for (org.bradetia.jdict.Class clazz : org.bradetia.jdict.Class.primitives) {
            idToObject.put(clazz.getSimpleName(), clazz);
        }
    }

    @Override
    public Object getFieldValue(@SuppressWarnings("rawtypes") java.lang.Class itemClazz, JsonNode fieldNode) {
        if (org.bradetia.jdict.Class.class.isAssignableFrom(itemClazz)) {
            String complexClass = fieldNode.asText();
            // Only names containing "<>", "{}" or "[]" are resolved here, through the schema
            // package, and the class found is marked fully defined. Other text, and non-Class
            // items, yield null.
            if (complexClass.contains("<>") || complexClass.contains("{}") || complexClass.contains("[]")) {
               org.bradetia.jdict.Class ctClass = this.schemaPackage.findComplexClass(complexClass, true);
               Optional.ofNullable(ctClass).ifPresent(c -> c.setFullyDefined(true));
               return ctClass;
            }
        }
        return null;
    }
}
