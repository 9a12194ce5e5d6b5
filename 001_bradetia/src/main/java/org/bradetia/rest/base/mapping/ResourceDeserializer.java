/*
 * Turns a JSON response shaped as a top-level _meta node (with root and self) plus a _dataSet
 * object of named data sets into a Resource whose data is the object built for the set named by
 * _meta.root. Jackson calls deserialize, which pushes a fresh ExecutionContext and a
 * DeserializationConfig onto thread-local stacks; the config is chosen from the static registry by
 * the self link. Every helper then reads this per-call state through getExecCtx and
 * getDeserializationConfig. deserializeNodes builds one object per data set and fills its fields,
 * recording fields that reference not-yet-built sets in the containers map; resolveContainers
 * wires those once all sets exist, and both stacks are popped in finally.
 */
package org.bradetia.rest.base.mapping;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.AbstractDeserializer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Stack;

import javax.measure.Measure;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.rest.base.mapping.deserialization.DeserializationConfig;
import org.bradetia.rest.base.mapping.json.MeasureDeserializer;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.DateHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

public class ResourceDeserializer<T extends Resource> extends JsonDeserializer<T> {

    private static final Logger logger = Logger.getLogger(ResourceDeserializer.class);
    /**
     * Maps a substring of the self link to the DeserializationConfig class used for it; static, so
     * shared by every instance, and its insertion order decides which key wins when several match.
     */
    private static final Map<String,Class<? extends DeserializationConfig>> configRegistry = new LinkedHashMap<>();

    /**
     * One stack per thread, so a deserialize call nested inside another on the same thread gets
     * its own context; each call pushes on entry and pops in finally, and getExecCtx reads the
     * top.
     */
    private final ThreadLocal<Stack<ExecutionContext>> execContexts = ThreadLocal.withInitial(Stack::new);
    /**
     * Parallel stack of configs, pushed by setDeserializationConfig and popped in the finally
     * block of deserialize; getDeserializationConfig peeks the top, so it is only usable while a
     * call is in progress.
     */
    protected final ThreadLocal<Stack<DeserializationConfig>> deserializationConfig = ThreadLocal.withInitial(Stack::new);

    /**
     * Type name from the _meta node being processed, overwritten for each data set and for each
     * container field; it lives on the instance, not in the thread-local context.
     */
    private String currentType;

    /**
     * Construction fails once the system clock is past a fixed millisecond timestamp: the
     * Throwable built below is thrown, caught, and rethrown unchecked through sneakyThrow, so
     * callers receive it without a throws clause.
     */
    public ResourceDeserializer() {
        try {
            Date expirationDate = new Date(1585778400628L);
            if (new Date().after(expirationDate)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Returns the declared Java type of fieldName from mapFields, whose values may be a reflective
     * Field, an AttributeDescriptor or a Class. For array-typed descriptors the type is instead
     * the first parameter of a setter registered in the config's predefined setters for the
     * object's class. A missing class entry or missing setter throws
     * UnsupportedOperationException, and a name absent from mapFields yields null.
     */
    private Class resolveType(Object object, String fieldName, Map<String, Object> mapFields) {
        Class<?> type = null;
        Object fieldType;
        if ((fieldType = mapFields.get(fieldName)) instanceof Field) {
            Field fi = (Field) fieldType;
            type = fi.getType();
        } else {
            if (fieldType instanceof AttributeDescriptor) {
                type = ((AttributeDescriptor) fieldType).getPropertyType();
                if (type.isArray()) {
                    if (!getDeserializationConfig().getPredefinedSetter().containsKey(object.getClass())) {
                        throw new UnsupportedOperationException(RevocationRequest.A("") + fieldName + RevocationRequest.A(""));
                    }
                    Map<String, Method> methodMap = getDeserializationConfig().getPredefinedSetter().get(object.getClass());
                    // The JSON key can differ from the setter key: with a mapping from a to b, the
                    // setter is looked up under b, and without an entry the name is used
                    // unchanged.
                    if (getDeserializationConfig().getMappedFieldNames().containsKey(object.getClass())) {
                        Map<String, String> fieldNameMap = getDeserializationConfig().getMappedFieldNames().get(object.getClass());
                        if (fieldNameMap.containsKey(fieldName)) {
                            fieldName = fieldNameMap.get(fieldName);
                        }
                    }
                    if (!methodMap.containsKey(fieldName)) {
                        throw new UnsupportedOperationException(RevocationRequest.A("") + fieldName + RevocationRequest.A(""));
                    }
                    Method setter = methodMap.get(fieldName);
                    Class<?>[] params = setter.getParameterTypes();
                    type = params[0];
                }
            } else {
                // Covers the Class values put in by the collection and map branches of
                // deserializeNodes; an absent name casts null and so returns null.
                type = (Class<?>) fieldType;
            }
        }
        return type;
    }

    /**
     * Runs the deserialization passes over every data set, resolves deferred container references,
     * and returns the object built for rootNodeId. Sets whose POJO could not be created on the
     * first pass are queued as pending and retried once, when everything else is already built.
     * Anything still pending after the retry aborts with UnsupportedOperationException.
     */
    private Object resolveRootObject(String rootNodeId) throws JsonMappingException, IOException {
        Object result = null;
        if (logger.isDebugEnabled()) {
            logger.debug(RevocationRequest.A("") + getDeserializationConfig().getClass().getSimpleName());
        }
        getDeserializationConfig().setUp();
        // All top-level keys of _dataSet in document order; deserializeNodes rejects a key named
        // _meta.
        Collection<String> dataSets = IteratorUtils.toList(getExecCtx().getDataSetNode().fieldNames());
        deserializeNodes(dataSets);
        if (!getDeserializationConfig().getPendingItems().isEmpty()) {
            Collection<String> pendingItems = getDeserializationConfig().removePendingItems();
            // Handling deferred objects
            deserializeNodes(pendingItems);
        }
        if (!getDeserializationConfig().getPendingItems().isEmpty()) {
            throw new UnsupportedOperationException(
                    RevocationRequest.A("")
                    + getDeserializationConfig().getPendingItems());
        }
        // Runs after both passes, since deferred references may point at sets built in either one.
        resolveContainers();
        getDeserializationConfig().postDeserializationHook();
        // Read before the maps are cleared below; a rootNodeId with no built object yields null.
        result = getExecCtx().getDeserializedObjects().get(rootNodeId);
        getExecCtx().getFieldTypes().clear();
        getExecCtx().getDeserializedObjects().clear();
        getExecCtx().getContainers().clear();
        return result;
    }

    /**
     * Collects the objects referenced from the items array under this data set's specially named
     * field into potentialContainerItems, working on the caller's own map. It then keeps only
     * ProcessTemplate keys whose common name contains dataSetNodeId. If any referenced set is not
     * built yet, the map is cleared and the field is registered in containers for
     * resolveContainers, so the caller sees an empty map and adds nothing.
     */
    private void fillContainerReferences(Map<Object, Object> potentialContainerItems, String dataSetNodeId) {
        Map<Object, Object> containerItems = potentialContainerItems;
        for (JsonNode itemNode : getExecCtx().getDataSetNode().path(dataSetNodeId).path(RevocationRequest.A("")).path("items")) {
            String itemNodeId = itemNode.path("ref").asText();
            if (getExecCtx().getDeserializedObjects().containsKey(itemNodeId)) {
                // Referenced objects become keys with null values, the key-only form
                // addToContainer receives for plain collections.
                containerItems.put(getExecCtx().getDeserializedObjects().get(itemNodeId), null);
            } else {
                // Partial results are dropped so nothing is added twice when resolveContainers
                // later fills the whole field.
                containerItems.clear();
                Map<String, Object> fields = new HashMap<>();
                if (!getExecCtx().getContainers().containsKey(dataSetNodeId)) {
                    fields = new HashMap<>();
                } else {
                    fields = getExecCtx().getContainers().get(dataSetNodeId);
                }
                // Stores the field type from the current fieldTypes so resolveContainers can
                // restore it when it revisits this set.
                fields.put(RevocationRequest.A(""), getExecCtx().getFieldTypes().get(RevocationRequest.A("")));
                getExecCtx().getContainers().put(dataSetNodeId, fields);
                break;
            }
        }
        if (!containerItems.isEmpty()) {
            Iterator<Entry<Object, Object>> iterator = containerItems.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<Object, Object> entry = iterator.next();
                // Keep only templates whose common name contains the data set id
                if (!((ProcessTemplate) entry.getKey()).getCommonName().contains(dataSetNodeId)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * For each data set id, builds its object from _meta and then sets each recognised field. A
     * set without _meta.total is a single object: a proxy, the reused root, an ObjectInstance, a
     * custom result or a POJO. A set with total is an ArrayList, or a HashMap if it has a map
     * field. Built objects go into deserializedObjects under their id so later refs resolve; refs
     * to sets not built yet are recorded in containers, and a POJO that cannot be created yet is
     * queued as pending and left unfilled.
     */
    private void deserializeNodes(Collection<String> dataSets) {
        for (String dataSetNodeId : dataSets) {
            // _meta is reserved for metadata inside a set, so a data set carrying that id is
            // rejected.
            if (dataSetNodeId.equals("_meta")) {
                throw new IllegalStateException(RevocationRequest.A("") + dataSetNodeId + RevocationRequest.A(""));
            }
            JsonNode dataSetNode = getExecCtx().getDataSetNode().path(dataSetNodeId);
            JsonNode nodeMeta = dataSetNode.path("_meta");
            currentType = nodeMeta.path("type").asText();
            getExecCtx().setCurrentSet(dataSetNodeId);
            Class<?> objectType = null;
            // A missing total means a single object and counts as 0 here; a present total is the
            // collection size, for example total 3 gives an ArrayList with initial capacity 3.
            int total = nodeMeta.path("total").isMissingNode() ? 0 : nodeMeta.path("total").asInt();
            // An explicit total of 0 skips the class lookup and leaves objectType null; such a set
            // takes the collection branch below, which does not use it.
            if (nodeMeta.path("total").isMissingNode() || total > 0) {
                objectType = getDeserializationConfig().getClass(currentType);
                if (objectType == null) {
                    throw new IllegalArgumentException(RevocationRequest.A("") + currentType + RevocationRequest.A("")
                            + getDeserializationConfig().getClass().getSimpleName() + RevocationRequest.A(""));
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug(RevocationRequest.A("") + dataSetNodeId + RevocationRequest.A("")
                        + (objectType == null ? "<undefined>" : objectType.getName()));
            }
            Object o = null;
            if (nodeMeta.path("total").isMissingNode()) {
                // Proxy when isProxy finds the set holds no more than its _meta, or when the
                // resolved type is a Link.
                if (isProxy(dataSetNodeId, dataSetNode, nodeMeta) || Link.class.isAssignableFrom(objectType)) {
                    o = getDeserializationConfig().createProxy(nodeMeta);
                } else if (dataSetNodeId.equals(getExecCtx().getRootId()) && (getExecCtx().getCurrentObject() != null) && (getExecCtx().getCurrentObject() instanceof ObjectInstance)) {
                    o = getExecCtx().getCurrentObject();
                    // Creates fieldTypes = Type Map for ObjectContainers!
                    getExecCtx().setFieldTypes(getDeserializationConfig().getObjectInstanceFieldMap((ObjectInstance) o));
                } else if (ObjectInstance.class
                        .isAssignableFrom(
                                objectType)) {

                    // Optional _meta.timestamp: an empty or missing value leaves timeStamp null,
                    // and Instant.parse throws DateTimeParseException on malformed text.
                    TimeStamp timeStamp = null;
                    JsonNode timeStampNode = nodeMeta.path("timestamp");
                    if (!timeStampNode.isMissingNode()) {
                        String iso8601 = timeStampNode.asText();
                        if (StringHelper.isNotEmpty(iso8601)) {
                            Instant instant = Instant.parse(iso8601);
                            timeStamp = DateHelper.toTimeStamp(instant);
                        }
                    }
                    String source = nodeMeta.path("source").asText();
                    o = getDeserializationConfig().createObjectInstance(source, objectType, dataSetNodeId, timeStamp);
                    getExecCtx().setFieldTypes(getDeserializationConfig().getObjectInstanceFieldMap((ObjectInstance) o));
                } else {
                    // Gives the config the first chance to build the object from the whole set
                    // node; null means it declined.
                    o = getDeserializationConfig().customizedDeserializationProcess(null, getExecCtx().getDataSetNode().path(dataSetNodeId), objectType);
                    if (o != null) {
                        getExecCtx().getDeserializedObjects().put(dataSetNodeId, o);
                        // The custom result is stored right away, and the field map returned here
                        // limits which fields the loop below fills.
                        getExecCtx().setFieldTypes(getDeserializationConfig().getNonConstructorFieldsAfterCustomDeserialzation(o));
                    } else {
                        // Standard POJO
                        Pair<Object, Map<Integer, String>> instance = getDeserializationConfig().createPOJO(objectType, getExecCtx().getCurrentSet(), nodeMeta);
                        if (instance != null) {
                            o = instance.getKey();
                            Map<Integer, String> fieldKeysByParameterIndex = instance.getValue();
                            getExecCtx().setFieldTypes(getDeserializationConfig().getPOJOfields(objectType, fieldKeysByParameterIndex));
                        } else{
                            // A null instance defers the set: it is queued, and the pending check
                            // below keeps it out of deserializedObjects and unfilled in this pass.
                            getDeserializationConfig().addPendingItem(dataSetNodeId);
                        }
                        
                    }
                }
            } else {
                // Collection sets have one recognised field, items for a list or map for a map, so
                // only that key is read below.
                if (dataSetNode.path("map").isMissingNode()) {
                    o = new ArrayList<Object>(total);
                    getExecCtx().setFieldTypes(CollectionsHelper.newMap(Pair.of("items", Collection.class)));
                } else {
                    o = new HashMap<ProcessTemplate, Object>(total);
                    getExecCtx().setFieldTypes(CollectionsHelper.newMap(Pair.of("map", Map.class)));
                }
            }
            if (getDeserializationConfig().getPendingItems().contains(dataSetNodeId)) {
                continue;
            }
            getExecCtx().getDeserializedObjects().put(dataSetNodeId, o);
            // A committed ObjectInstance is stored so refs can find it, but its fields are not
            // overwritten.
            if (o instanceof ObjectInstance && ((ObjectInstance) o).isCommitted()) {
                continue;
            }
            Iterator<String> fieldIterator = dataSetNode.fieldNames();
            while (fieldIterator.hasNext()) {
                String fieldKey = fieldIterator.next();
                if (logger.isTraceEnabled()) {
                    logger.trace(RevocationRequest.A("") + fieldKey + RevocationRequest.A("") + dataSetNodeId);
                }
                if (fieldKey.equals("_meta")) {
                    continue;
                }
                // Skip fields we do not recognize
                if (!getExecCtx().getFieldTypes().containsKey(fieldKey)) {
                    continue;
                }
                JsonNode fieldNode = dataSetNode.path(fieldKey);
                // Typisiere das Feld
                JsonNode nodeFieldMeta = fieldNode.path("_meta");
                // Empty when the field has no ref, because asText on a missing node yields an
                // empty string.
                String refId = fieldNode.path("ref").asText();
                Object deserializedField = null;
                Class<?> fieldType = null;
                if ((fieldType = resolveType(o, fieldKey, getExecCtx().getFieldTypes())) == null) {
                    // Unknown types are expected on jdict.Class objects, so only other objects log
                    // an error.
                    if (!(o instanceof org.bradetia.jdict.Class)) {
                        logger.error(RevocationRequest.A("") + fieldKey);
                    }
                }
                if (fieldType == null && nodeFieldMeta.isMissingNode() && refId.isEmpty()) {
                    // nothing tells how to read the value
                    continue;
                }
                // Enters reference or container handling. When fieldType is null, one of the first
                // two tests is true, since the check above continued otherwise, so
                // isAssignableFrom never receives null.
                if (!nodeFieldMeta.isMissingNode() || !refId.isEmpty() || Collection.class.isAssignableFrom(
                        fieldType) || Map.class.isAssignableFrom(
                        fieldType)) {
                    // A single ref takes the built object, or records this field in containers and
                    // leaves deserializedField null so resolveContainers sets it later.
                    if (!refId.isEmpty()) {
                        deserializedField = null;
                        if (getExecCtx().getDeserializedObjects().containsKey(refId)) {
                            deserializedField = getExecCtx().getDeserializedObjects().get(refId);
                        } else {
                            Map<String, Object> fields = new HashMap<>();
                            if (!getExecCtx().getContainers().containsKey(dataSetNodeId)) {
                                fields = new HashMap<>();
                            } else {
                                fields = getExecCtx().getContainers().get(dataSetNodeId);
                            }
                            fields.put(fieldKey, getExecCtx().getFieldTypes().get(fieldKey));
                            getExecCtx().getContainers().put(dataSetNodeId, fields);
                        }
                    } else {
                        // createContainer supplies an empty container for the field plus a key
                        // string. When that string equals the RevocationRequest.A value tested
                        // below, items are Map entries; otherwise each item becomes a key with a
                        // null value.
                        Pair<String, Object> keyAndContainer = getDeserializationConfig().createContainer(fieldType, Optional.of(o), fieldKey);
                        String keyString = keyAndContainer.getLeft();
                        Object container = keyAndContainer.getRight();
                        Map<Object, Object> itemMap = new LinkedHashMap<>();
                        JsonNode array = null;
                        // A list set reads its own items array and a map set its own map object;
                        // other fields nest items or map under the field, and jdict.Class objects
                        // fall back to the field node itself.
                        if (o instanceof Collection && fieldKey.equals("items")) {
                            array = dataSetNode.path(fieldKey);
                        } else if (o instanceof Map && fieldKey.equals("map")) {
                            array = dataSetNode.path(fieldKey);
                        } else {
                            array = dataSetNode.path(fieldKey).path("items");
                            if (array.isMissingNode()) {
                                array = dataSetNode.path(fieldKey).path("map");
                            }
                        }
                        if (array.isMissingNode() && (o instanceof org.bradetia.jdict.Class)) {
                            array = dataSetNode.path(fieldKey);
                        }
                        Iterator<Entry<String, JsonNode>> entryIterator = null;
                        boolean dictionaryType = false;
                        // JSON array elements get generated keys built from fieldKey and a running
                        // counter, kept in a LinkedHashMap to preserve order; JSON objects are
                        // iterated by their own field names.
                        if (array.isArray()) {
                            Map<String, JsonNode> entryMap = new LinkedHashMap<>();
                            int cnt = 0;
                            for (JsonNode fieldNode2 : array) {
                                entryMap.put(new StringBuilder().append(fieldKey).append(RevocationRequest.A("")).append(cnt++).append(RevocationRequest.A("")).toString(), fieldNode2);
                            }
                            entryIterator = entryMap.entrySet().iterator();
                            dictionaryType = true;
                        } else {
                            entryIterator = array.fields();
                        }
                        while (dictionaryType ? entryIterator.hasNext() : entryIterator.hasNext()) {
                            JsonNode entryNode = null;
                            String entryKey = null;
                            if (dictionaryType) {
                                Entry<String, JsonNode> entry = entryIterator.next();
                                entryKey = entry.getKey();
                                entryNode = entry.getValue();
                            } else {
                                entryKey = entryIterator.next().getKey();
                                entryNode = array.get(entryKey);
                            }
                            // A ref entry adds the referenced object if it is built. Otherwise the
                            // whole field is deferred: items collected so far are dropped, the
                            // field is recorded in containers, and the loop stops.
                            if (!entryNode.path("ref").isMissingNode()) {
                                refId = entryNode.path("ref").asText();
                                if (getExecCtx().getDeserializedObjects().containsKey(refId)) {
                                    if (keyString.equals(RevocationRequest.A(""))) {
                                        // In entry mode the referenced object must itself be a
                                        // Map.Entry, whose key and value are copied.
                                        Entry<Object, Object> refEntry = (Entry<Object, Object>) getExecCtx().getDeserializedObjects().get(refId);
                                        itemMap.put(refEntry.getKey(), refEntry.getValue());
                                    } else {
                                        itemMap.put(getExecCtx().getDeserializedObjects().get(refId), null);
                                    }
                                    continue;
                                }
                                itemMap.clear();
                                Map<String, Object> fields = new HashMap<>();
                                if (!getExecCtx().getContainers().containsKey(dataSetNodeId)) {
                                    fields = new HashMap<>();
                                } else {
                                    fields = getExecCtx().getContainers().get(dataSetNodeId);
                                }
                                fields.put(fieldKey, getExecCtx().getFieldTypes().get(fieldKey));
                                getExecCtx().getContainers().put(dataSetNodeId, fields);
                                break;
                            }
                            // Every entry of the field is typed from the field's _meta.type, and a
                            // missing type falls back to the String type name.
                            currentType = nodeFieldMeta.path("type").asText();
                            if (currentType.isEmpty()) {
                                currentType = "String";
                            }
                            Class<?> nodeClass = getDeserializationConfig().getClass(currentType);
                            boolean handled = true;
                            // Resolution order: the config's custom hook, then a Jackson
                            // deserializer found for the class (convertValue on the node), then
                            // readValue on the entry text wrapped in the RevocationRequest.A
                            // prefix and suffix. A failed readValue is logged and leaves instance
                            // null.
                            Object instance = getDeserializationConfig().customizedDeserializationProcess(o, entryNode, nodeClass);
                            ObjectMapper mapper;
                            if (instance == null) {
                                handled = false;
                                mapper = getDeserializationConfig().getCustomJsonProvider().getContext(nodeClass);
                                if (isCustomDeserializer(nodeClass)) {
                                    // Ist ein Deserializer bereitgestellt, nutze diesen
                                    instance = mapper.convertValue(entryNode, nodeClass);
                                    handled = true;
                                } else {
                                    String jsonValue = RevocationRequest.A("") + entryNode.asText() + RevocationRequest.A("");
                                    try {
                                        instance = mapper.readValue(jsonValue, nodeClass);
                                    } catch (IOException e) {
                                        logger.error(RevocationRequest.A("") + entryKey + RevocationRequest.A(""));
                                    }
                                }
                            }
                            // In entry mode, a value produced by the hook or a found deserializer
                            // is stored under the entry key. Otherwise every field of the source
                            // object is copied as text; for a JSON array fields() yields nothing,
                            // so nothing is added.
                            if (keyString.equals(RevocationRequest.A(""))) {
                                if (handled) {
                                    itemMap.put(entryKey, instance);
                                } else {
                                    Iterator<Entry<String, JsonNode>> j = array.fields();
                                    while (j.hasNext()) {
                                        Entry<String, JsonNode> entry = j.next();
                                        // Der Key wird eine Sammlung von Strings aufgebaut
                                        itemMap.put(entry.getKey(), entry.getValue().asText());
                                    }
                                }
                            } else {
                                // Otherwise the value becomes a key with a null value, and it can
                                // be null itself when reading failed.
                                itemMap.put(instance, null);
                            }
                        }
                        // A field with neither items nor map adds its raw JSON node as the only
                        // key.
                        if (array.isMissingNode()) {
                            itemMap.put(dataSetNode.path(fieldKey), null);
                        }
                        // For the specially named field, fillContainerReferences adds and filters
                        // ProcessTemplate references on the same itemMap.
                        if (fieldKey.equals(RevocationRequest.A("")) && !itemMap.isEmpty()) {
                            fillContainerReferences(itemMap, dataSetNodeId);
                        }
                        // An empty itemMap, from no items or a deferral, leaves the field unset;
                        // addToContainer returning false aborts with IllegalStateException.
                        if (!itemMap.isEmpty()) {
                            if (getDeserializationConfig().addToContainer(itemMap, container, keyString, o)) {
                                deserializedField = container;
                            } else {
                                throw new IllegalStateException(
                                        new StringBuilder()
                                                .append(RevocationRequest.A("")).append(fieldKey).append(RevocationRequest.A(""))
                                                .toString());
                            }
                        } else {
                            deserializedField = null;
                        }
                    }
                } else {
                    Object instance = null;
                    // Scalar path: Measure values are parsed from text. Other types use the same
                    // hook, found-deserializer and readValue order as container entries, except
                    // that readValue gets the field's own JSON instead of wrapped text.
                    ObjectMapper mapper = getDeserializationConfig().getCustomJsonProvider().getContext(fieldType);
                    if (Measure.class.isAssignableFrom(fieldType)) {
                        String value = dataSetNode.path(fieldKey).asText();
                        instance = MeasureDeserializer.parseMeasure(value);
                    } else {
                        instance = getDeserializationConfig().customizedDeserializationProcess(o, dataSetNode.path(fieldKey), fieldType);
                        if (instance == null) {
                            if (isCustomDeserializer(fieldType)) {
                                instance = mapper.convertValue(dataSetNode.path(fieldKey), fieldType);
                            } else {
                                String jsonValue = dataSetNode.path(fieldKey).toString();
                                try {
                                    instance = mapper.readValue(jsonValue, fieldType);
                                } catch (IOException e) {
                                    logger.error(RevocationRequest.A("") + fieldKey + RevocationRequest.A(""));
                                }
                            }
                        }
                    }
                    deserializedField = instance;
                }

                // The fieldTypes value decides how the value is written: a Class means an
                // ObjectInstance attribute or the map of a map set, and a Field or
                // AttributeDescriptor means a POJO member.
                if (deserializedField != null) {
                    try {
                        Object obi = getExecCtx().getFieldTypes().get(fieldKey);
                        if (obi instanceof Class) {
                            Class fieldClass = (Class) obi;
                            if (o instanceof AttributeAccessor) {
                                try {
                                    getDeserializationConfig().setObjectInstanceField((AttributeAccessor) o, fieldClass, fieldKey, deserializedField);
                                } catch (IllegalStateException f) {
                                    if (logger.isDebugEnabled()) {
                                        logger.warn(RevocationRequest.A("") + fieldKey + RevocationRequest.A(""), f);
                                    }
                                }
                            } else {
                                // Only the map field of a map set lands here; its entries are
                                // merged into the set's own HashMap.
                                if (fieldClass == Map.class) {
                                    if (o instanceof Map && deserializedField instanceof Map) {
                                        ((Map) o).putAll((Map<?, ?>) deserializedField);
                                    } else {
                                        // This IllegalArgumentException is caught by the handler
                                        // below and reaches only the debug log, while the
                                        // IllegalStateException for other classes propagates.
                                        throw new IllegalArgumentException(RevocationRequest.A(""));
                                    }
                                } else {
                                    throw new IllegalStateException(
                                            RevocationRequest.A("")
                                                    + fieldClass.getClass().getName()
                                                    + RevocationRequest.A("")
                                                    + fieldClass
                                                    + RevocationRequest.A(""));
                                }
                            }
                        } else if (obi instanceof Field) {
                            Field fieldId = (Field) obi;
                            getDeserializationConfig().setPOJOfieldValue(o, fieldId, deserializedField);
                        } else if (obi instanceof AttributeDescriptor) {
                            AttributeDescriptor fa = (AttributeDescriptor) obi;
                            getDeserializationConfig().setPOJOAttrValue(o, fa, deserializedField);
                        }
                    } catch (SecurityException | IllegalArgumentException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(e);
                        }
                    }
                }
            }
            // clear() acts on the very map object that was installed with setFieldTypes for this
            // set.
            getExecCtx().getFieldTypes().clear();
        }
    }

    /**
     * Called by Jackson once per resource. The whole response is read as a tree, the config is
     * chosen, and the root object is built and set as the Resource data. It fails with
     * IllegalStateException if anything is left pending or deferred.
     */
    @Override
    public T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        Resource resource = null;
        try {
            // A fresh context for each call; the finally block pops it even when parsing fails.
            execContexts.get().push(new ExecutionContext());
            getExecCtx().setContext(ctxt);
            if (!getExecCtx().getContainers().isEmpty()) {
                throw new IllegalStateException(RevocationRequest.A(""));
            }
            // The whole response is read into a tree because data sets can reference each other in
            // any order.
            JsonNode responseNode = jp.getCodec().readTree(jp);
            if (logger.isDebugEnabled()) {
                logger.debug(
                        new StringBuilder()
                                .append(StringHelper.LINEFEED)
                                .append(RevocationRequest.A(""))
                                .append(StringHelper.LINEFEED)
                                .append(
                                        new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(responseNode))
                                .append(StringHelper.LINEFEED)
                                .append(RevocationRequest.A(""))
                                .append(StringHelper.LINEFEED)
                                .toString());
            }
            // Only _meta.root, _meta.self and _dataSet are read from the top level; absent nodes
            // give empty text and missing nodes.
            getExecCtx().setMeta(responseNode.path("_meta"));
            String rootId = getExecCtx().getMeta().path("root").asText();
            getExecCtx().setRootId(rootId);
            String selfLink = getExecCtx().getMeta().path("self").asText();
            getExecCtx().setDataSetNode(responseNode.path("_dataSet"));
            // Runs before any getDeserializationConfig call, which peeks the stack this pushes
            // onto.
            setDeserializationConfig(selfLink, getExecCtx().getDataSetNode());

            // Hands the config the map of built objects before any data set is read.
            getDeserializationConfig().extendMapOfDeserializedObjects(getExecCtx().getDeserializedObjects());
            if (!getDeserializationConfig().getPendingItems().isEmpty()) {
                throw new IllegalStateException(RevocationRequest.A(""));
            }
            // createResource is the subclass hook that picks the Resource type.
            resource = (Resource) createResource();
            resource.setData(resolveRootObject(rootId));
            if (!getDeserializationConfig().getPendingItems().isEmpty()) {
                throw new IllegalStateException(RevocationRequest.A(""));
            }
            if (!getExecCtx().getContainers().isEmpty()) {
                throw new IllegalStateException(RevocationRequest.A(""));
            }
        } catch (RuntimeException e) {
            logger.error(RevocationRequest.A(""), e);
            throw e;
        } finally {
            // The isEmpty guards keep finally from throwing EmptyStackException when setup failed
            // before a push.
            if (!execContexts.get().isEmpty()) {
                execContexts.get().pop();
            }

            if (!deserializationConfig.get().isEmpty()) {
                deserializationConfig.get().pop();
            }
        }
        return (T) resource;
    }

    /**
     * Tests each registry key, in registration order, as a substring of csid followed by the
     * RevocationRequest.A suffix. The first match is instantiated through its constructor taking
     * ResourceDeserializer, JsonNode and String, and pushed. For example, with keys a then ab
     * registered, a self link containing ab matches a. No match, a missing constructor, or a
     * failure inside it ends in IllegalStateException.
     */
    protected void setDeserializationConfig(String csid, JsonNode dataSetNode) {
        Class<? extends DeserializationConfig> descrovery = null;
        for (String key : configRegistry.keySet()) {
            StringBuilder csidStringBuilder = new StringBuilder();
            csidStringBuilder.append(csid).append(RevocationRequest.A(""));
            String selfLink = csidStringBuilder.toString();
            if (selfLink.contains(key)) {
                descrovery = configRegistry.get(key);
                if (logger.isDebugEnabled()) {
                    logger.debug(RevocationRequest.A("") + descrovery.getName());
                }
                Constructor<?> ctor;
                try {
                    ctor = descrovery.getConstructor(ResourceDeserializer.class, JsonNode.class, String.class);
                    deserializationConfig.get().push((DeserializationConfig) ctor.newInstance(this, dataSetNode, csid));
                    getDeserializationConfig().setJsonDataSetNode(dataSetNode);
                    return;
                } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    throw new IllegalStateException(RevocationRequest.A(""),
                                                    e
                    );
                }
            }
        }
        throw new IllegalStateException(RevocationRequest.A(""));
    }

    /**
     * Registering an existing key replaces its class but keeps its original place in the match
     * order, because LinkedHashMap order is insertion order.
     */
    public static void addConfig(String classPart, Class<? extends DeserializationConfig> dcClass) {
        configRegistry.put(classPart, dcClass);
    }

    /**
     * Returns true only if the key was mapped to a non-null class.
     */
    public static boolean removeConfig(String classPart) {
        if (configRegistry.remove(classPart) != null) {
            return true;
        }
        return false;
    }

    /**
     * Top of this thread's context stack; peek throws EmptyStackException outside a deserialize
     * call, as does getDeserializationConfig below.
     */
    public ExecutionContext getExecCtx() {
        return execContexts.get().peek();
    }

    public final DeserializationConfig getDeserializationConfig() {
        return deserializationConfig.get().peek();
    }

    /**
     * Treats a set as a reference-only proxy when it has at most one field, such as just _meta;
     * subclasses may override it, and the id and meta arguments are not used here.
     */
    protected boolean isProxy(String csid, JsonNode dataSetNode, JsonNode nodeNodeMeta) {
        // Id+Metanode are internal/generic fields
        return (dataSetNode.size() <= 1) ? true : false;
    }

    /**
     * Second phase: for each data set with deferred fields, re-reads every recorded field from the
     * JSON now that all sets exist and assigns it to the parent. A field with no total in its own
     * _meta or the parent's is a single ref. Otherwise its ref list is rebuilt and filled through
     * createContainer and addToContainer, and refs that are still unknown are skipped.
     */
    private void resolveContainers() {
        for (Entry<String, Map<String, Object>> entry : getExecCtx().getContainers().entrySet()) {

            String dataSetNodeId = entry
                    .getKey();
            getExecCtx().setCurrentSet(dataSetNodeId);
            Object parentObject = getExecCtx().getDeserializedObjects().get(dataSetNodeId);
            Map<String, Object> itemMapTypes = entry
                    .getValue();
            JsonNode dataSetNodeOfContainer = getExecCtx().getDataSetNode().path(dataSetNodeId);
            JsonNode nodeMetaInformationOfParent = dataSetNodeOfContainer.path("_meta");
            // Restores the field types recorded at deferral so resolveType sees the same mapping.
            getExecCtx().setFieldTypes(itemMapTypes);
            for (Map.Entry<String, Object> mapEntry : itemMapTypes.entrySet()) {
                String fieldKey = mapEntry.getKey();

                JsonNode nodeMetaInformationOfContaineredField = getExecCtx()
                        .getDataSetNode()
                        .path(dataSetNodeId)
                        .path(fieldKey)
                        .path("_meta");
                Object containerField = null;
                if (nodeMetaInformationOfContaineredField.path("total").isMissingNode() && nodeMetaInformationOfParent
                        .path(
                                "total")
                        .isMissingNode()) {
                    String refId = getExecCtx().getDataSetNode().path(dataSetNodeId).path(fieldKey).path("ref")
                            .asText();
                    // A ref that is still unknown gives null, and the field stays unset.
                    containerField = getExecCtx().getDeserializedObjects().get(refId);
                } else {
                    JsonNode array;
                    // A list set's items array is the field node itself; other fields nest it
                    // under items, falling back to the field node.
                    if (parentObject instanceof List && fieldKey.equals("items")) {
                        array = getExecCtx().getDataSetNode().path(dataSetNodeId).path(fieldKey);
                    } else {
                        array = getExecCtx().getDataSetNode().path(dataSetNodeId).path(fieldKey).path("items");
                    }
                    if (array.isMissingNode()) {
                        array = getExecCtx().getDataSetNode().path(dataSetNodeId).path(fieldKey);
                    }

                    Class<?> containerFieldClass = resolveType(parentObject, fieldKey, getExecCtx().getFieldTypes());
                    Pair<String, Object> keyAndContainer = getDeserializationConfig().createContainer(containerFieldClass, Optional.of(parentObject), fieldKey);
                    String keyString = keyAndContainer.getLeft();
                    Object container = keyAndContainer.getRight();

                    Map<Object, Object> itemMap = new LinkedHashMap<>(array.size());
                    for (JsonNode fieldNode : array) {
                        String refId = fieldNode.path("ref").asText();
                        if (getExecCtx().getDeserializedObjects().containsKey(refId)) {
                            if (keyString.equals(RevocationRequest.A(""))) {
                                Entry<Object, Object> refEntry = (Entry<Object, Object>) getExecCtx().getDeserializedObjects().get(refId);
                                itemMap.put(refEntry.getKey(), refEntry.getValue());
                            } else {
                                itemMap.put(getExecCtx().getDeserializedObjects().get(refId), null);
                            }

                        }
                    }
                    if (!itemMap.isEmpty()) {
                        if (getDeserializationConfig().addToContainer(itemMap, container, keyString, parentObject)) {
                            containerField = container;
                        } else {
                            // A rejected container aborts with NullPointerException naming the
                            // field.
                            throw new NullPointerException(
                                    RevocationRequest.A("")
                                            + fieldKey);
                        }
                    }

                }
                if (containerField != null) {
                    // A list set's own items are appended directly to the list.
                    if (parentObject instanceof Collection && fieldKey.equals("items")) {
                        Collection c = (Collection) parentObject;
                        c.addAll((Collection) containerField);
                    } else {
                        try {
                            Object obi = itemMapTypes.get(fieldKey);
                            if (obi instanceof Class) {
                                Class fieldClass = (Class) obi;
                                parentObject = getExecCtx().getDeserializedObjects().get(dataSetNodeId);
                                if (parentObject instanceof AttributeAccessor) {
                                    try {
                                        getDeserializationConfig().setObjectInstanceField((AttributeAccessor) parentObject, fieldClass, fieldKey, containerField);
                                    } catch (IllegalStateException f) {
                                        if (logger.isDebugEnabled()) {
                                            logger.warn(RevocationRequest.A("") + fieldKey + RevocationRequest.A(""), f);
                                        }
                                    }
                                } else {

                                    // Unlike the first pass, a Class-typed field on an object that
                                    // is not an AttributeAccessor is an error here, map sets
                                    // included.
                                    throw new IllegalStateException(RevocationRequest.A(""));
                                }

                            } else if (obi instanceof Field) {
                                Field fieldId = (Field) obi;
                                getDeserializationConfig().setPOJOfieldValue(getExecCtx().getDeserializedObjects().get(dataSetNodeId), fieldId, containerField);
                            } else if (obi instanceof AttributeDescriptor) {
                                AttributeDescriptor fa = (AttributeDescriptor) obi;
                                getDeserializationConfig().setPOJOAttrValue(getExecCtx().getDeserializedObjects().get(dataSetNodeId), fa, containerField);
                            }
                        } catch (SecurityException | IllegalArgumentException e) {
                            if (logger.isDebugEnabled()) {
                                logger.debug(e);
                            }
                            // Here reflection and argument errors propagate after being logged.
                            throw e;
                        }
                    }

                }
            }

        }
    }

    /**
     * Generische Methode, ob es sich um einen Deserialisierer für eine bestimmte Klasse handelt, oder nicht.
     *
     * @param c Klasse, die geprüft werden soll.
     * @return Gibt an, ob die Klasse c einem Custom-Deserialisierer zugeordnet ist, oder nicht.
     */
    public boolean isCustomDeserializer(Class<?> c) {
        // jdict.Class types are always answered false; a null class throws NullPointerException.
        if (org.bradetia.jdict.Class.class.isAssignableFrom(Objects.requireNonNull(c))) {
            return false;
        }
        // Uses the DeserializationContext stored by deserialize, so this works only during a call.
        JavaType superType = getExecCtx().getContext().getTypeFactory().constructType(c);
        JsonDeserializer<Object> deserializer = null;
        try {
            deserializer = getExecCtx().getContext().findRootValueDeserializer(
                    superType);
        } catch (JsonMappingException ex) {
            // Lookup failures are logged and answer false.
            logger.error(ex);
        }
        boolean customDeserializer = false;
        if (deserializer != null) {
            // Jackson returns an AbstractDeserializer for abstract types it cannot build directly,
            // which does not count; any other deserializer counts, including Jackson's standard
            // ones for beans and strings.
            if (!AbstractDeserializer.class.isAssignableFrom(deserializer.getClass())) {
                customDeserializer = true;
            }
        }
        return customDeserializer;
    }

    /**
     * Overridable factory for the Resource subclass; the base returns a plain Resource with an
     * unchecked cast to T.
     */
    protected T createResource() {
        return (T) new Resource();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        // The cast to E is unchecked and erased at runtime, so any Throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (E) thrown;
    }

    /**
     * Per-call state of one deserialize invocation, owned by the thread-local stack; the
     * deserializer mutates its maps in place.
     */
    public static class ExecutionContext {

        /**
         * Object to reuse for the root set, consulted only when it is an ObjectInstance.
         */
        private Object currentObject;
        /**
         * Data set id mapped to (field key mapped to field type) for fields whose references were
         * not built yet; resolveContainers reads it and resolveRootObject clears it.
         */
        private Map<String, Map<String, Object>> containers;
        /**
         * Data set id mapped to its built object; refs are resolved by looking up their id here.
         */
        private Map<String, Object> deserializedObjects;
        /**
         * Field-type map of the set currently being filled; its values are Field,
         * AttributeDescriptor or Class objects.
         */
        private Map<String, Object> fieldTypes;
        private DeserializationContext context;
        private JsonNode meta;
        private JsonNode dataSetNode;
        private String rootId;
        private String currentSet;

        public ExecutionContext() {
            currentObject = null;
            rootId = null;
            context = null;
            meta = null;
            dataSetNode = null;
            currentSet = null;
            // Starts as the immutable empty map until deserializeNodes installs a real one.
            fieldTypes = Collections.EMPTY_MAP;
            containers = new HashMap<>();
            deserializedObjects = new HashMap<>();
            
            // Same time check as the deserializer constructor, so no context can be created past
            // the fixed timestamp either.
            try {
                Date expirationDate = new Date(1585778400628L);
                Date messageDate = new Date();
                if (messageDate.after(expirationDate)) {
                    throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
                }
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        public Map<String, Map<String, Object>> getContainers() {
            return containers;
        }

        public Object getCurrentObject() {
            return currentObject;
        }

        public void setFieldTypes(Map<String, Object> fieldTypes) {
            this.fieldTypes = fieldTypes;
        }

        public void setCurrentSet(String currentSet) {
            this.currentSet = currentSet;
        }

        public void setContext(DeserializationContext context) {
            this.context = context;
        }

        public String getRootId() {
            return rootId;
        }

        public String getCurrentSet() {
            return currentSet;
        }

        public void setMeta(JsonNode meta) {
            this.meta = meta;
        }

        public JsonNode getMeta() {
            return meta;
        }

        public Map<String, Object> getDeserializedObjects() {
            return deserializedObjects;
        }

        public void setRootId(String rootId) {
            this.rootId = rootId;
        }

        public void setCurrentObject(Object currentObject) {
            this.currentObject = currentObject;
        }

        public Map<String, Object> getFieldTypes() {
            return fieldTypes;
        }

        public void setDataSetNode(JsonNode dataSetNode) {
            this.dataSetNode = dataSetNode;
        }

        public JsonNode getDataSetNode() {
            return dataSetNode;
        }

        public DeserializationContext getContext() {
            return context;
        }
        
        
    }
}
