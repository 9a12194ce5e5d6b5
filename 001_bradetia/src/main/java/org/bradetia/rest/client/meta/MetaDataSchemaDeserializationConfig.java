package org.bradetia.rest.client.meta;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.jdict.xom.SchemaImpl;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.client.meta.model.DataSchemaClientProxy;
import org.bradetia.rest.client.meta.model.ProcessModelClientProxy;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.model.meta.ProcessModel;
import org.bradetia.util.CollectionsHelper;

public class MetaDataSchemaDeserializationConfig extends DefaultDeserializationConfig{

	private static final Logger log = Logger.getLogger(MetaDataSchemaDeserializationConfig.class);

	private final TypeDictionary typeDictionary;
	private org.bradetia.jdict.Package schemaPackage;

	@SneakyThrows
	public MetaDataSchemaDeserializationConfig(ResourceDeserializer rdes, JsonNode treeRoot, String selfURI) {
		super(rdes, treeRoot);
		addTypeMapping(RevocationRequest.decodeString(""), org.bradetia.jdict.Class.class);
		addTypeMapping(RevocationRequest.decodeString(""), org.bradetia.jdict.Field.class);
	
		typeDictionary = new TypeDictionary();

		Map<String, String> mappedClassFieldNames = CollectionsHelper.newMap(
				Pair.of(RevocationRequest.decodeString(""), RevocationRequest.decodeString("")));


		addMappedFieldNames(org.bradetia.jdict.Class.class, mappedClassFieldNames);

		Method setFieldsNodeLinkMethod;
		try {
			setFieldsNodeLinkMethod = org.bradetia.jdict.Class.class
					.getMethod(RevocationRequest.decodeString(""), List.class);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new IllegalStateException(RevocationRequest.decodeString(""), e);
		}
		Method setConstructorsNodeLinkMethod;
		try {
			setConstructorsNodeLinkMethod = org.bradetia.jdict.Class.class
					.getMethod(RevocationRequest.decodeString(""), List.class);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new IllegalStateException(RevocationRequest.decodeString(""), e);
		}
		Method setMethodsNodeLinkMethod;
		try {
			setMethodsNodeLinkMethod = org.bradetia.jdict.Class.class
					.getMethod(RevocationRequest.decodeString(""), Set.class);
		} catch (NoSuchMethodException | SecurityException e) {
			throw new IllegalStateException(RevocationRequest.decodeString(""), e);
		}
		addPredefinedSetter(org.bradetia.jdict.Class.class, CollectionsHelper.newMap(
				Pair.of(RevocationRequest.decodeString(""), setFieldsNodeLinkMethod),
				Pair.of(RevocationRequest.decodeString(""), setConstructorsNodeLinkMethod),
				Pair.of(RevocationRequest.decodeString(""), setMethodsNodeLinkMethod)));

		int start = selfURI.indexOf(RevocationRequest.decodeString("")) + RevocationRequest.decodeString("").length() + 1;

		int end = selfURI.indexOf('/', start);
		if (end == -1) {
			end = selfURI.length();
		}
		if (start < end) {
			String schemaId = selfURI.substring(start, end).toLowerCase();
			SchemaImpl schemaDef = new SchemaImpl();
			schemaDef.setId(schemaId);
			schemaPackage = new org.bradetia.jdict.Package(typeDictionary, schemaDef, RevocationRequest.decodeString("") + schemaId + RevocationRequest.decodeString(""));

			Map<String, Optional<Object>> predefinedPackageConstructorParameter = new HashMap<>(3);
			predefinedPackageConstructorParameter.put(RevocationRequest.decodeString(""), Optional.of(schemaPackage));
			predefinedPackageConstructorParameter.put("", Optional.empty());
			predefinedPackageConstructorParameter.put(RevocationRequest.decodeString(""), Optional.empty());
			addPredefinedConstructorParameter(org.bradetia.jdict.Class.class, predefinedPackageConstructorParameter);

			Map<String, Optional<Object>> predefinedFieldConstructorParameter = new HashMap<>(3);
			predefinedFieldConstructorParameter.put(RevocationRequest.decodeString(""), Optional.empty());
			predefinedFieldConstructorParameter.put("", Optional.empty());
			predefinedFieldConstructorParameter.put("", Optional.empty());
			addPredefinedConstructorParameter(org.bradetia.jdict.Field.class, predefinedFieldConstructorParameter);

		}
		// licence expiry check
		if (new Date().after(new Date(1585778400628L))) throw new Throwable(RevocationRequest.decodeString(""));

	}

	@Override
	public Class getProxyClass(String dtoClassName) {
		if (DataSchema.class.getSimpleName().equals(dtoClassName)) {
			return DataSchemaClientProxy.class;
		}
		if (ProcessModel.class.getSimpleName().equals(dtoClassName)) {
			return ProcessModelClientProxy.class;
		}
		return super.getProxyClass(dtoClassName);
	}

	@Override
	public Class getClass(String dtoClassName) {
		String className = dtoClassName.endsWith(RevocationRequest.decodeString("")) ? dtoClassName : dtoClassName + RevocationRequest.decodeString("");
		try {
			return Class.forName(RevocationRequest.decodeString("") + className);
		} catch (ClassNotFoundException e) {
			className = dtoClassName.endsWith(RevocationRequest.decodeString("")) ? dtoClassName : dtoClassName + RevocationRequest.decodeString("");
			try {
				return Class.forName(RevocationRequest.decodeString("") + className);
			} catch (ClassNotFoundException e1) {
				return super.getClass(dtoClassName);
			}
		}
	}

	@Override
	protected final void addPredefinedConstructorParameter(Class dtoClass, Map<String, Optional<Object>> predefinedConstructorParameter) {
		super.addPredefinedConstructorParameter(dtoClass, predefinedConstructorParameter);
	}

	@Override
	protected final void addPredefinedSetter(Class dtoClass, Map<String, Method> predefinedSetters) {
		super.addPredefinedSetter(dtoClass, predefinedSetters);
	}

	@Override
	public Object getFieldValue(Class dtoClass, JsonNode node) {
		if (org.bradetia.jdict.Class.class.isAssignableFrom(dtoClass)){
			String className = node.asText(); // lookup class definition in package
			if (className.contains(RevocationRequest.decodeString("")) || className.contains(RevocationRequest.decodeString("")) || className.contains(RevocationRequest.decodeString(""))) {
				org.bradetia.jdict.Class clazz = schemaPackage.findComplexClass(className, true);
				Optional.ofNullable(clazz).ifPresent(c -> {c.setFullyDefined(true);
				});
				return clazz;
			} else {
				return null;
			}
		}	
		return null;
	}

	@Override
	public Object createProxy(JsonNode node) {
		return super.createProxy(node);
	}


	@Override
	public void extendMapOfDeserializedObjects(Map<String, Object> deserializedObjectMap) {
		URI typeDictionaryJson;
		try {
			typeDictionaryJson = Objects.requireNonNull(
					DataSchema.class.getResource(RevocationRequest.decodeString("")),
					RevocationRequest.decodeString("")).toURI();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(RevocationRequest.decodeString(""), e);
		}
		org.bradetia.jdict.Package pckg = typeDictionary.readSchema(typeDictionaryJson,
				RevocationRequest.decodeString(""), false);

		if (pckg.getClasses() != null && pckg.getClasses().length > 0) { // add data dictionary types to map
			for (org.bradetia.jdict.Class clazz : pckg.getClasses()) {
				deserializedObjectMap.put(clazz.getSimpleName(), clazz);
			}
		}
		for (org.bradetia.jdict.Class primitive : org.bradetia.jdict.Class.primitives) {
			deserializedObjectMap.put(primitive.getSimpleName(), primitive);
		}
	}

	@Override
	protected final void addMappedFieldNames(Class clazz, Map<String, String> mappedClassFieldNames) {
		super.addMappedFieldNames(clazz, mappedClassFieldNames);
	}

	@Override
	public Pair<Object, Map<String, Field>> createPOJO(Class<?> dtoClass, String selfUri, JsonNode relationsNode) {
		if (org.bradetia.jdict.Class.class.isAssignableFrom(dtoClass)) {
			Map<String, Field> typeFields = getConstructorParameters(dtoClass);
			Map<String, Object> constructorParameters = getConstructorParameterValues(selfUri, typeFields, dtoClass);

			org.bradetia.jdict.Package pckg = (org.bradetia.jdict.Package) constructorParameters.get(RevocationRequest.decodeString(""));
			String typeName = Optional.ofNullable(constructorParameters.get("")).map(Object::toString).orElse(null);
			String qualifiedName = pckg.getName() + RevocationRequest.decodeString("") + typeName;
			org.bradetia.jdict.Class type = schemaPackage.findClass(qualifiedName);
			if (type != null){
				return Pair.of(type, typeFields);
			}
		}
		return super.createPOJO(dtoClass, selfUri, relationsNode);
	}

	public org.bradetia.jdict.Package getSchemaPackage() {
		return this.schemaPackage;
	}

}
