/*
 * Defines the hooks a JSON-to-object mapper relies on: resolving type strings to classes, creating
 * and filling POJOs, tracking pending items, building containers and registering classes or
 * packages. Optional steps such as setUp, postDeserializationHook and
 * customizedDeserializationProcess do nothing by default. Several instance-related operations
 * throw UnsupportedOperationException unless overridden. createProxy is the default with real
 * logic: it turns a reference node into a proxy through the ProxyFactory returned by
 * getProxyFactory.
 */
package org.bradetia.rest.base.mapping.deserialization;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

public interface DeserializationConfig {
 /**
  * A node lacking a type or source field fails with NullPointerException, because those get calls
  * sit outside the try block.
  */
 default Object createProxy(JsonNode jsonNode) {
  Class<?> proxyClass = getProxyClass(jsonNode.get("type").asText());
  URI self;
  try {
    String selfText = jsonNode.get("self").asText(null);
    // A missing self field makes get return null, so the call above throws and is reported as
    // IllegalArgumentException. Text that StringHelper.isNullOrEmpty accepts yields a null URI,
    // and malformed text fails with the URISyntaxException as cause.
    self = StringHelper.isNullOrEmpty(selfText) ? null : new URI(selfText);
  } catch (NullPointerException e) {
   throw new IllegalArgumentException(RevocationRequest.decodeString(""));
  } catch (URISyntaxException e) {
    throw new IllegalArgumentException(RevocationRequest.decodeString(""), e);
  }
  String proxyId = jsonNode.get("").asText();
  String source = jsonNode.get("source").asText();
  // The timestamp is optional: if absent it stays null, and if present it must parse as a
  // ZonedDateTime before conversion to an Instant, otherwise DateTimeParseException propagates.
  Instant timeStamp = Optional.ofNullable(jsonNode.get(
   "timestamp")).map(JsonNode::asText).map(ZonedDateTime::parse).map(ChronoZonedDateTime::toInstant).orElse(null);
  ProxyFactory proxyFactory = getProxyFactory(proxyClass);
  // The source value is passed in the position the factory names proxyTypeName.
  return proxyFactory.getProxy(self, source, proxyClass, proxyId, timeStamp);
 }


 /**
  * Ignores the class and returns the shared reflective factory, so every proxy class needs the
  * constructor that factory looks up.
  */
 default ProxyFactory getProxyFactory(Class proxyClass) {
  return ReflectiveProxyFactory.getInstance();
 }


 void setSpecificClassNameMapping();


 Class getClass(String type);

 Class getProxyClass(String type);

 void setJsonDataSetNode(JsonNode jsonNode);

 void setPOJOfieldValue(Object pojo, Field field, Object value);

 void setPOJOAttrValue(Object pojo, AttributeDescriptor attribute, Object value);

 default void setParents(Map<String, Object> addBackReferences) {
    throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
 }


 default void setUp() {}


 Map<Class, Map<String, Method>> getPredefinedSetter();

 Collection<String> getPendingItems();

 default void extendMapOfDeserializedObjects(Map<String, Object> deserializedObjectMap) {}

 JsonNode getJsonDataSetNode();

 boolean addPendingItem(String item);

 Collection<String> removePendingItems();

 Map<Class, Map<String, String>> getMappedFieldNames();

 CustomJsonProvider getCustomJsonProvider();

 void registerClass(Class clazz);

 Map<String, Object> getPOJOfields(Class<?> pojoClass, Map<String, Field> fields);

 default Map<String, Object> getObjectInstanceFieldMap(ObjectInstance statement) throws IllegalArgumentException {
  throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
 }

 /**
  * By default the write goes straight to the accessor with the given type, name and value.
  */
 default void setObjectInstanceField(AttributeAccessor statement, Class fieldType, String fieldName, Object value) throws IllegalStateException {
  statement.setAttributeValue(fieldType, fieldName, value);
 }

 default Object customizedDeserializationProcess(Object pojo, JsonNode objectNode, Class pojoClass) {
  return null;
 }

 default <T extends org.bradetia.binding.ObjectInstance> T createObjectInstance(String trnsId, Class<T> settc, String fieldName, TimeStamp transactionTS) {
  throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
 }
 Pair<Object, Map<String, Field>> createPOJO(Class<?> pojoClass, String id, JsonNode objectNode);

 boolean addToContainer(Map<Object, Object> container, Object key, String fieldName, Object value);

 Pair<String, Object> createContainer(Class containerClass, Optional<Object> content, String fieldName);

 default Object getFieldValue(Class fieldClass, JsonNode objectNode) {
  return null;
 }

 default void postDeserializationHook() {}

 void addTypeMapping(String type, Class clazz);

 void registerPackage(Package pkg, boolean recursive);

 /**
  * Defaults to a new empty HashMap, meaning no extra fields remain after custom deserialization.
  */
 default Map<String, Object> getNonConstructorFieldsAfterCustomDeserialzation(Object pojo) {
  return new HashMap<>();
 }
}
