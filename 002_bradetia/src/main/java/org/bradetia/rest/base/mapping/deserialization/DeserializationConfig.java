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
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

/**
 * Hooks that decide how JSON nodes become POJOs, object instances, containers and proxy
 * references. Many defaults throw or do nothing, so implementations override what their mapping
 * uses.
 */
public interface DeserializationConfig
{
    // POJO related
    
    //methods to create JavaBean-classes. use in this method the creation if proxy references as well as Lists/Maps
    public Pair<Object, Map<String, Field>> createPOJO(Class<?> foundClass, String name, JsonNode encodedField);
    
    public Map<String, Object> getPOJOfields(Class<?> foundClass, Map<String, Field> fieldMap);
    
    /** attempt a set of the attribute value. If there is a predefined Setter that takes precedence over the HtTypeInterface.
     */
    public void setPOJOAttrValue(Object bean, AttributeDescriptor aRef, Object fieldValue);
    
    /** attempt a set of the field. If there is a predefined Setter that takes precedence over the HtTypeInterface.
     */
    public void setPOJOfieldValue(Object bean, Field field, Object fieldValue);
    
    
    // ObjectInstance (for create) related
        
    /** if object instance can be mapped directly from JSON (no mapping) that key-value map is returned.
     */
    public default Map<String, Object> getObjectInstanceFieldMap (ObjectInstance object) throws IllegalArgumentException
    {
        // Implementations that map object instances directly must override this.
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /** Some fields deemed non-mappable still need to receive some processing, e.g. field-item relationship verification.
     */
    public default void setObjectInstanceField(AttributeAccessor object, Class type, String fieldName, Object fieldValue) throws IllegalStateException
    {
        object.setAttributeValue(type, fieldName, fieldValue);
    }
    
    public default <T extends ObjectInstance> T createObjectInstance (String source, Class<T> type, String name, TimeStamp vts)
    {
        throw new UnsupportedOperationException("not implemented");
    }
        
    // general
    public default ProxyFactory getProxyFactory(Class type)
    {
        // The default ignores the type and always returns the shared LinkFactory. The proxy class
        // then needs a public (URI, String, String, Instant) constructor.
        return LinkFactory.getInstance();
    }
    
    public default Object createProxy (JsonNode metaNode)
    {
        // a meta node has attributes like 'id', 'type', 'self'
        String typeName = metaNode.get("type").asText(); //the business object type (e.g: Equipment, Location)
        Class type = this.getProxyClass(typeName);
        
        URI href;
        try
        {
            // A missing 'self' is reported as IllegalArgumentException. A JSON null or empty
            // 'self' gives a null href instead.
            String hrefStr = metaNode.get("self").asText(null);
            href = StringHelper.isNullOrEmpty(hrefStr) ? null : new URI(hrefStr);
        }
        catch(NullPointerException ex)
        {
            throw new IllegalArgumentException("cannot create a proxy reference: missing 'self' property in meta node");
        }
        catch (URISyntaxException ex)
        {
            throw new IllegalArgumentException("cannot create a proxy reference: 'self' property of meta node is not a valid URI", ex);
        }
        String id = metaNode.get("id").asText();
        String source = metaNode.get("source").asText();
        // 'timestamp' is optional but, when present, must parse as an ISO zoned date-time. A parse
        // failure propagates as DateTimeParseException. An explicit JSON null yields the text
        // "null", which also fails to parse.
        Instant timestamp = Optional.ofNullable(metaNode.get("timestamp"))
                .map(JsonNode::asText)
                .map(ZonedDateTime::parse)
                .map(ChronoZonedDateTime::toInstant).orElse(null);
        
        // The factory is chosen by the resolved class, not by the raw type name.
        Object proxy = this.getProxyFactory(type).getProxy(href, source, type, id, timestamp);
        
        return proxy;
    }
    
    void setSpecificClassNameMapping();
    
    //methods to (de)instantiate Lists and Maps (like array creation containerInstance)
    public boolean addToContainer(Map<Object, Object> container, Object context, String fieldName, Object itemObject);
    
    public Pair<String, Object> createContainer(Class type, Optional<Object> parent, String fieldName);
    
    /** if some steps are required the setup the deserialization situation, this can do that, executed before actual mapping.
     */
    public default void setUp()
    {
    }
    
    /**
     * Must be overridden by implementations that link parents after deserialization.
     */
    public default void setParents (Map<String, Object> cacheMap)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    //methods which are used to restrict/select the classes which are used
    public void registerPackage(Package clazz, boolean recursive);
    
    public void registerClass(Class clazz);
    
    public void addTypeMapping(String name, Class clazz);
    
    public Class getClass(String typeName);

    public Class getProxyClass(String typeName);
    
    public default void extendMapOfDeserializedObjects (Map<String, Object> idToObjectMap)
    {
    }

    //methods for repeated deserialization AFTER 
    // active calls to deserialization. For already 
    // deserialized objects creationDate must
    // not be overwritten.
    public Collection<String> getPendingItems();

    public boolean addPendingItem (String itemID);

    public Collection<String> removePendingItems();
    
    public void setJsonDataSetNode (JsonNode mainNode);

    public CustomJsonProvider getCustomJsonProvider();

    public JsonNode getJsonDataSetNode();
    
    public default Object customizedDeserializationProcess (Object enclosingObject, JsonNode node, Class targetClass)
    {
        return null;
    }
    
    public default Map<String, Object> getNonConstructorFieldsAfterCustomDeserialzation (Object object)
    {
        // Returns a new empty map on each call.
        return new HashMap<>();
    }
    
    public default Object getFieldValue (Class itemClazz, JsonNode fieldNode)
    {
        return null;
    }
    
    public Map<Class, Map<String, Method>> getPredefinedSetter();
    
    public Map<Class, Map<String, String>> getMappedFieldNames();
    
    public default void postDeserializationHook()
    {
    }
    
}
