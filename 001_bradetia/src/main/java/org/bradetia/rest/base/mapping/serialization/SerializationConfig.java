/*
 * Defines the decisions a serializer makes while turning objects into REST resources: which
 * attributes to emit and under which names, how ids, types and URIs are formed, which types map
 * directly, and how resource and collection metadata is built. Hooks with defaults mostly pass
 * their input through unchanged, so an implementation only overrides what differs. The rest, such
 * as isReferencable, getComparator, getUri and getType, must be supplied.
 */
package org.bradetia.rest.base.mapping.serialization;

import java.beans.IntrospectionException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.CollectionsHelper;

public interface SerializationConfig {
 default boolean forceProxy(Object baseObject) {
  return false;
 }
 /**
  * The default answer is true paired with the unchanged base object.
  */
 default Pair<Boolean, Object> additionalDirectMappingInstructions(Object base, String key) {
  return new ImmutablePair<>(Boolean.valueOf(true), base);
 }
 /**
  * Both defaults are identity: the target name and the base object come back as given.
  */
 default String inverseNameMapping(Object value, String target) { return target; } default Object applySpecialActions(Object base, Object value, String name) {
  return base;
 }
 default String nameMapping(Object base, Object value, String name) {
  return name;
 }
 default String idOrFieldName(String id, String name, Object value) {
  return name;
 }
 /**
  * Introspects the runtime class of base through bean info and ignores the filter expression. A
  * null base fails at once with NullPointerException.
  */
 default Map<String, AttributeDescriptor> getAttributeDescriptorMap(Object base, Map<ResourceSerializer.FilterExpressionType, Object> filterExpression) throws IntrospectionException {
  return AttributeExtractor.getAttributesViaBeanInfo(Objects.requireNonNull(base, RevocationRequest.decodeString("")).getClass());
 }
 default void clear() {}
 /**
  * Removes one key from the given map in place, so the caller's map is changed and the same
  * instance is returned.
  */
 default Map<String, Object> filterAttributeValues(Object base, Map<String, Object> value) {
  value.remove(RevocationRequest.decodeString(""));
  return value;
 }
 boolean isReferencable(Object base);
 default Set<Class> getClassesWithDefinedSerializer() {
  // Public keys and X.509 certificates are the two types listed by default.
  return CollectionsHelper.newSet(new Class[] { PublicKey.class, X509Certificate.class });
 }
 <T> Comparator<T> getComparator(T base);
 default boolean serializeObjectSet(Object value) {
  return false;
 }
 Set<Class> getDirectMappingTypes();
 ResourceMeta getObjectMeta(Object base, Object value, URI uri, Optional<String> id, Optional<Object> optional, ResourceWrapper wrapper) throws URISyntaxException;
 CollectionResourceMeta getCollectionMeta(Object base, String name, Collection<?> collection, URI self, ResourceWrapper resourceWrapper);
 Class getTypeOfCollection(Object base, String key, Collection<?> subValue);
 Optional<URI> getUri(Object parent, Object base, Optional<URI> baseUri, Optional<String> validTimeStamp, ResourceWrapper resourceWrapper) throws URISyntaxException;
 String getId(Object base, Object value, String key, URI self, String transactionTS);
 String getType(Object base);
 String mapType(Class baseAsClass, Object baseAsClassName);
}
