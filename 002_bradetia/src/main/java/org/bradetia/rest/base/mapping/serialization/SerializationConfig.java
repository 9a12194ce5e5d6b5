/*
 * Defines the hooks a resource serializer consults to identify objects, build resource metadata,
 * decide which types are written as plain values, and rename or filter fields. The default methods
 * keep input unchanged or keep minimal behavior, such as returning names as given, treating every
 * object as directly mapped and dropping the "class" attribute, so an implementation overrides
 * only what it needs.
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
import org.bradetia.util.CollectionsHelper;

public interface SerializationConfig {

    /**
     * No-op by default, for implementations that keep no state between runs.
     */
    public default void clear() {
    }

    public String getId(Object o, Object ownerObject, String fieldName, URI parentURI, String name);

    public Optional<URI> getUri(Object o, Object ownerObject, Optional<URI> parentURI, Optional<String> name, ResourceWrapper w) throws URISyntaxException;

    public Set<Class> getDirectMappingTypes();
    
    public default Set<Class> getClassesWithDefinedSerializer() {
        // Lists the key types by default; which serializer handles them is decided by the caller.
        Set<Class> classSet = CollectionsHelper.newSet(new Class[]{PublicKey.class, X509Certificate.class});
        return classSet;
    }

    public boolean isReferencable(Object o);

    public ResourceMeta getObjectMeta(Object o, Object ownerObject, URI parentURI, Optional<String> name, Optional<Object> optionalObject, ResourceWrapper w) throws URISyntaxException;

    public CollectionResourceMeta getCollectionMeta(Object ownerObject, String fieldName, Collection<?> c, URI uri, ResourceWrapper w);

    public String getTypeOfCollection(Object ownerObject, String fieldName, Collection<?> itemList);

    public <T> Comparator<T> getComparator(T type);

    public String getType(Object o);
    
    /**
     * Returns the input unchanged unless overridden.
     */
    public default Object applySpecialActions( Object inputObject, Object parentObject, String name ) {
        return inputObject;
    }
    
    /**
     * 
     * Mapping of APIClass name to class name
     *
     * @param inputObject original object
     * @param parentObject 
     * @param name of the field
     * @return name after mapping
     * 
     */

    public default String nameMapping(Object inputObject, Object parentObject, String name ) {
        return name;
    }
    
  /**
   * Inverse mapping of name in the resource to field name
   *
   * @param inputObject 
   * @param name Name of the field as specified in the resource
   * @return Name of the field in the corresponding class
   */
    public default String inverseNameMapping(Object inputObject, String name ) {
        return name;
    }
    
    public default Pair< Boolean, Object > additionalDirectMappingInstructions( Object o, String context ) {
        // return: is direct mapped and object to be mapped
        return new ImmutablePair( true, o );
    }

    /**
     * Ignores the id and the object by default, so the field name is always chosen.
     */
    public default String idOrFieldName(String id, String fieldName, Object o) {
        return fieldName;
    }
    
    /**
     * Changes the given map in place and returns that same map. The "class" entry is what bean
     * introspection reports for getClass().
     */
    public default Map<String, Object> filterAttributeValues(Object inputObject, Map<String, Object> attributeValuesMap) {
        attributeValuesMap.remove("class");
        return attributeValuesMap;
    }
    
    public default Map<String, AttributeDescriptor> getAttributeDescriptorMap(Object object, Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions) throws IntrospectionException {
        // A null object fails here with the given message before introspection starts.
        Class<?> clazz = Objects.requireNonNull(object, "non-null object required to retrieve attribute info").getClass();
        return AttributeExtractor.getAttributesViaBeanInfo(clazz);
    }
    
    /**
     * False by default.
     */
    public default boolean serializeObjectSet(Object rootObject) {
        return false;
    }

}
