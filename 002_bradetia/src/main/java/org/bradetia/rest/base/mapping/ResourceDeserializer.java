package org.bradetia.rest.base.mapping;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import org.bradetia.rest.base.mapping.types.DoubleMeasureDeserializer;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.DateHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

/**
 *
 * A Jackson deserializer for a response, automatically using a deserialisation
 * configuration which is selected by matching the URI with a key in the
 * <code>uri2configClass</code> map.
 *
 * @param <T>
 */
public class ResourceDeserializer<T extends Resource> extends JsonDeserializer<T> {

	private static final Logger log = Logger.getLogger(ResourceDeserializer.class);

	/**
	 * Shared by every instance and every thread. Because it is a LinkedHashMap,
	 * setDeserializationConfig scans the keys in insertion order and the first key contained in
	 * the self URI wins. A short key registered early can therefore shadow a longer one added
	 * later: "/a/" registered before "/a/b/" also matches a self of "/x/a/b".
	 */
	private static final Map<String, Class<? extends DeserializationConfig>> uri2configClass = new LinkedHashMap<>();

	/**
	 * Registering an existing partial URI again replaces its class but keeps the key's original
	 * place in the scan order, because re-inserting a key does not reorder a LinkedHashMap.
	 */
	public static void addConfig(String partialURI, Class<? extends DeserializationConfig> dcClass) {
		uri2configClass.put(partialURI, dcClass);
	}

	/**
	 * Remove a configuration from the map, identified by the partial URI.
	 * @param partialURI
	 * @return true if an element was removed
	 */
	public static boolean removeConfig(String partialURI) {
		return uri2configClass.remove(partialURI) != null;
	}

	public static class ExecutionContext {

		private String id = null;
		private String rootId = null;
		private Object rootObject = null;
		private DeserializationContext dc = null;
		private JsonNode jsonMetaNode = null;
		private JsonNode jsonDataSetNode = null;
		private final Map<String, Object> cacheMap;
		/**
		 * The values are descriptors, not field values: a Field, an AttributeDescriptor or a
		 * Class. getClass and the assignment code switch on that type. The branches of
		 * startDeserialization replace this map through setFieldMap.
		 */
		private Map<String, Object> fieldMap = Collections.EMPTY_MAP;
		/**
		 * Keyed by item id. Each inner map goes from a JSON field name to the descriptor the
		 * item's fieldMap held for it, and finalizeObjects replays those fields once all items are
		 * cached.
		 */
		private final Map<String, Map<String, Object>> toDo = new HashMap<>();

		public ExecutionContext() {
			cacheMap = new HashMap<>();
		}

		/**
		 * @return the id
		 */
		public String getId() {
			return id;
		}

		/**
		 * @param id the id to set
		 */
		public void setId(String id) {
			this.id = id;
		}

		/**
		 * @return the rootId
		 */
		public String getRootId() {
			return rootId;
		}

		/**
		 * @param rootId the rootId to set
		 */
		public void setRootId(String rootId) {
			this.rootId = rootId;
		}

		public Object getRootObject() {
			return rootObject;
		}

		public void setRootObject(Object rootObject) {
			this.rootObject = rootObject;
		}

		public DeserializationContext getDc() {
			return dc;
		}

		public void setDc(DeserializationContext dc) {
			this.dc = dc;
		}

		public JsonNode getJsonMetaNode() {
			return jsonMetaNode;
		}

		public void setJsonMetaNode(JsonNode jsonMetaNode) {
			this.jsonMetaNode = jsonMetaNode;
		}

		public JsonNode getJsonDataSetNode() {
			return jsonDataSetNode;
		}

		public void setJsonDataSetNode(JsonNode jsonDataSetNode) {
			this.jsonDataSetNode = jsonDataSetNode;
		}

		public Map<String, Object> getFieldMap() {
			return fieldMap;
		}

		public void setFieldMap(Map<String, Object> fieldMap) {
			this.fieldMap = fieldMap;
		}

		public Map<String, Object> getCacheMap() {
			return cacheMap;
		}

		public Map<String, Map<String, Object>> getToDo() {
			return toDo;
		}

	}

	/**
	 * One stack per thread lets a single deserializer instance serve several threads. It also lets
	 * a nested deserialize on the same thread push its own context and find the outer one again
	 * after its finally pops. getExecCtx peeks, so calling it while the stack is empty throws
	 * EmptyStackException.
	 */
	private final ThreadLocal<Stack<ExecutionContext>> execCtx = ThreadLocal.withInitial(Stack::new);

	/**
	 * @return the execution context of the current deserialization on this thread
	 */
	public ExecutionContext getExecCtx() {
		return execCtx.get().peek();
	}

	/**
	 * Kept in step with execCtx: each deserialize call pushes one config through
	 * setDeserializationConfig and pops it in finally.
	 */
	protected final ThreadLocal<Stack<DeserializationConfig>> deserializationConfig = ThreadLocal.withInitial(Stack::new);

	/**
	 * @return the deserialization config of the current deserialization on this thread
	 */
	public final DeserializationConfig getDeserializationConfig() {
		return deserializationConfig.get().peek();
	}

	/**
	 * Deserialize data into an object, using the configuration loaded by comparing the URI with elements in the <code>uri2configClass</code> map.
	 *
	 * @param jp
	 * @param dc
	 * @return
	 * @throws IOException
	 * @throws JsonProcessingException
	 */
	@Override
	public T deserialize(JsonParser jp, DeserializationContext dc)
			throws IOException, JsonProcessingException {

		T returnedResource = null;

		try {

			// create a new execution context
			execCtx.get().push(new ExecutionContext());

			// The context is pushed first because every later getExecCtx call peeks that stack.
			// The DeserializationContext is stored so isCustomDeserializer can look up Jackson
			// deserializers.
			getExecCtx().setDc(dc);

			if (!getExecCtx().getToDo().isEmpty()) {
				throw new IllegalStateException("non-empty TODO list at start of deserialization");
			}

			// Read JSON object and write to firstNode variable
			JsonNode firstNode = jp.getCodec().readTree(jp);

			// The pretty-printed copy uses a separate ObjectMapper and is built only when debug
			// logging is on.
			if (log.isDebugEnabled()) {
				log.debug(StringHelper.LINEFEED
						+ "JSON data to be deserialized: ---------------------------" + StringHelper.LINEFEED
						+ new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(firstNode) + StringHelper.LINEFEED
						+ "---------------------------------------------------------" + StringHelper.LINEFEED);
			}

			// path returns a missing node instead of null, and asText on a missing node gives an
			// empty string. A document without "_meta" therefore yields empty root and self ids
			// rather than a NullPointerException, and the config lookup then matches against "/"
			// alone.
			getExecCtx().setJsonMetaNode(firstNode.path("_meta"));
			String currentRootId = getExecCtx().getJsonMetaNode().path("root").asText();
			getExecCtx().setRootId(currentRootId);
			String self = getExecCtx().getJsonMetaNode().path("self").asText();
			getExecCtx().setJsonDataSetNode(firstNode.path("_dataSet"));

			// This must come before any getDeserializationConfig call, because that method peeks
			// the stack pushed here. It throws IllegalStateException when no registered partial
			// URI matches.
			setDeserializationConfig(self, getExecCtx().getJsonDataSetNode());

			// Hands the config this context's cache map, which is the same map getObject later
			// reads the root object from and clears.
			getDeserializationConfig().extendMapOfDeserializedObjects(getExecCtx().getCacheMap());

			// getObject reads a non-empty pending list as items of this document waiting for
			// constructor arguments, so leftover entries would be retried as if they were its own.
			if (!getDeserializationConfig().getPendingItems().isEmpty()) {

				throw new IllegalStateException("non-empty pending items list at start of deserialization");
			}

			// The resource receives its data only after getObject has built, retried and finalized
			// every item.
			returnedResource = createResource();

			returnedResource.setData(
					getObject(currentRootId)
			);

			if(!getDeserializationConfig().getPendingItems().isEmpty()) {

				throw new IllegalStateException("non-empty pending items list at end of deserialization");
			}

			if (!getExecCtx().getToDo().isEmpty()) {

				throw new IllegalStateException("non-empty TODO list at end of deserialization");
			}

		} catch (RuntimeException ex) {

			// Only runtime exceptions are logged here; an IOException from reading the tree passes
			// through unlogged. Both kinds still run the finally below.
			log.error("while deserializing", ex);

			throw ex;

		} finally {

			// make sure the execution context is removed
			if (!execCtx.get().isEmpty()) {

				execCtx.get().pop();
			}

			// make sure the deserialization config is removed
			if (!deserializationConfig.get().isEmpty()) {

				deserializationConfig.get().pop();
			}
		}

		return returnedResource;

	}

	/**
	 * The cast to T is unchecked. A subclass whose T is narrower than Resource must override this
	 * method, or the cast fails at the caller.
	 */
	protected T createResource() {
		return (T) new Resource();
	}

	/**
	 * Runs the build in a fixed order: config setUp, a first pass over all item ids in document
	 * order, retries of pending items, finalizeObjects, and the config's post hook. Only then is
	 * the root object read from the cache. A root id absent from "_dataSet" gives null data, and
	 * the context's maps are emptied before returning.
	 */
	private Object getObject(String rootId) throws JsonMappingException, IOException {
		// deserialize each item in DataSet field

		getDeserializationConfig().setUp();

		List<String> itemIds = IteratorUtils.toList(getExecCtx().getJsonDataSetNode().fieldNames());

		startDeserialization(itemIds);

		while (!getDeserializationConfig().getPendingItems().isEmpty()) {

			Collection<String> currentPendingItems = getDeserializationConfig().removePendingItems();

			startDeserialization(currentPendingItems);
			// A round that ends with at least as many pending items as it started with has made no
			// progress, so the loop stops. For example, with 3 pending items and 1 built, another
			// round follows; with 2 in and 2 left, the loop stops.
			if (getDeserializationConfig().getPendingItems().size() >= currentPendingItems.size()) {
				break;
			}
		}

		// Items still pending here have constructor arguments that depend on each other, and they
		// cannot be built.
		if (!getDeserializationConfig().getPendingItems().isEmpty()) {
			throw new UnsupportedOperationException("Circular references between the constructor parameters are not supported yet. That's why the following objects could not be instantiated: " + getDeserializationConfig().getPendingItems());
		}

		// This runs after every constructible item is cached, so the references it resolves can
		// point to any item in the data set.
		finalizeObjects();

		getDeserializationConfig().postDeserializationHook();

		// return the required object
		Object object = getExecCtx().getCacheMap().get(rootId);

		getExecCtx().getFieldMap().clear();
		getExecCtx().getCacheMap().clear();
		getExecCtx().getToDo().clear();

		return object;
	}

	private void startDeserialization(Collection<String> itemIds) {

		for (String itemId : itemIds) {

			// The check also covers pending retries, whose ids pass through this loop again.
			if (itemId.equals("_meta")) {
				throw new IllegalStateException("unexpected item id " + itemId + ": this is a reserved field name");
			}

			// initialize the objects
			JsonNode jsonDataSetItemNode = getExecCtx().getJsonDataSetNode().path(itemId);
			JsonNode currentMetaNode = jsonDataSetItemNode.path("_meta");
			String type = currentMetaNode.path("type").asText();

			// The id is set before createPOJO, which reads it back from the context.
			getExecCtx().setId(itemId);

			// the 'total' property is not expected for single objects, so here missing means 'not a collection'
			boolean isSingleObject = currentMetaNode.path("total").isMissingNode();
			// A "_meta" without "total" means a single object. "total": 0 is an empty collection
			// and skips the type lookup, so its type may be unknown. "total": 5 is a collection
			// whose type must still resolve, or an IllegalArgumentException follows, even though
			// collections are built as an ArrayList or HashMap regardless of the class.
			int collectionTotal = isSingleObject ? 0 : currentMetaNode.path("total").asInt();

			Class targetClass = null;

			if (isSingleObject || (collectionTotal > 0)) {

				targetClass = getDeserializationConfig().getClass(type);
				if (targetClass == null) {

					throw new IllegalArgumentException("unknown data type " + type + " (using deserialisation config " + getDeserializationConfig().getClass().getSimpleName() + ")");
				}
			}

			if (log.isDebugEnabled()) {

				log.debug("processing item " + itemId + ", target class is " + (targetClass == null ? "<undefined>" : targetClass.getName()));
			}

			Object object = null;

			if (isSingleObject) {

				// single object - not part of a collection

				// Create a instance of the required object
				if (isProxy(itemId) || Link.class.isAssignableFrom(targetClass)) {
					object = getDeserializationConfig().createProxy(currentMetaNode);
				} else if (itemId.equals(getExecCtx().getRootId()) && Optional.ofNullable(getExecCtx().getRootObject()).filter(ro -> ro instanceof ObjectInstance).isPresent()) {
					object = getExecCtx().getRootObject();
					getExecCtx().setFieldMap(getDeserializationConfig().getObjectInstanceFieldMap((ObjectInstance) object));
				} else if (ObjectInstance.class.isAssignableFrom(targetClass)) {

					// --- look for a timestamp in the metaNode
					JsonNode tsNode = currentMetaNode.path("timestamp");
					TimeStamp vts = null;
					// The timestamp must be ISO-8601 instant text accepted by Instant.parse. Any
					// other text throws DateTimeParseException, which deserialize logs and
					// rethrows. A missing or empty timestamp leaves vts null.
					if (!tsNode.isMissingNode()) {
						String tsStr = tsNode.asText();
						if (StringHelper.isNotEmpty(tsStr)) {
							Instant tsi = Instant.parse(tsStr);
							vts = DateHelper.toTimeStamp(tsi);
						}
					}

					// --- identify the source
					String source = currentMetaNode.path("source").asText();

					// --- bind the object instance
					object = getDeserializationConfig().createObjectInstance(source, targetClass, itemId, vts);

					getExecCtx().setFieldMap(getDeserializationConfig().getObjectInstanceFieldMap((ObjectInstance) object));

				} else {

					// other data types: try a customized deserialization first, then create a POJO
					object = getDeserializationConfig().customizedDeserializationProcess(null, getExecCtx().getJsonDataSetNode().path(itemId), targetClass);
					if (object != null) {
						getExecCtx().getCacheMap().put(itemId, object);
						getExecCtx().setFieldMap(getDeserializationConfig().getNonConstructorFieldsAfterCustomDeserialzation(object));
					} else {

						Pair<Object, Map<String, Field>> result = getDeserializationConfig().createPOJO(targetClass, getExecCtx().getId(), currentMetaNode);
						// A null result marks the item pending. The check below then keeps it out
						// of the cache, and getObject retries it in a later round.
						if (result == null) {

							getDeserializationConfig().addPendingItem(itemId);
						} else {

							object = result.getKey();

							// deserialize fields that have not been used as constructor parameter
							Map<String, Field> constructorFields = result.getValue();
							getExecCtx().setFieldMap(getDeserializationConfig().getPOJOfields(targetClass, constructorFields));
						}
					}
				}

			} else {

				// collection
				if (jsonDataSetItemNode.path("map").isMissingNode()) {

					// --- construct a collection object
					int initialCapacity = Math.max(0, Math.min(collectionTotal, jsonDataSetItemNode.path("items").size()));
					// The capacity is the smaller of "total" and the number of elements actually
					// present, clamped at zero. Total 100 with 20 items gives 20, and total -3
					// gives 0, so a large "total" cannot force a large allocation. A "map" field
					// selects a HashMap instead.
					object = new ArrayList<>(initialCapacity);
					getExecCtx().setFieldMap(CollectionsHelper.newMap(Pair.of("items", Collection.class)));
				} else {

					// --- construct map object
					int initialCapacity = Math.max(0, Math.min(collectionTotal, jsonDataSetItemNode.path("map").size()));
					object = new HashMap<>(initialCapacity);
					getExecCtx().setFieldMap(CollectionsHelper.newMap(Pair.of("map", Map.class)));
				}
			}

			if (getDeserializationConfig().getPendingItems().contains(itemId)) {

				// do nothing - the item will be processed as a pending item
				continue;
			}

			// add new object to cache
			getExecCtx().getCacheMap().put(itemId, object);

			// The committed instance stays in the cache, so other items can still reference it,
			// but none of its JSON fields are read.
			if (object instanceof ObjectInstance && ((ObjectInstance) object).isCommitted()) {
				// committed objects can't change any longer so if the item
				// extends existing item we don't need to process field
				// data from json
				continue;
			}

			// parse fields inside each object and cache them
			Iterator<String> fieldNames = jsonDataSetItemNode.fieldNames();
			while (fieldNames.hasNext()) {
				String fieldName = fieldNames.next();
				if (log.isTraceEnabled()) {
					log.trace("processing field " + fieldName + " of " + itemId);
				}

				// A JSON field missing from the field map is skipped without any message, whatever
				// its value.
				if (!fieldName.equals("_meta")
						&& getExecCtx().getFieldMap().containsKey(fieldName) // do not deserialize constructor fields again
				) {
					JsonNode metaNode = jsonDataSetItemNode.path(fieldName).path("_meta");
					String fieldRef = jsonDataSetItemNode.path(fieldName).path("ref").asText();
					Object fieldValue = null;
					// getClass resolves the declared type from the field's descriptor; a null
					// descriptor gives null.
					Class fieldClazz = getClass(object, fieldName, getExecCtx().getFieldMap());
					if (fieldClazz == null && !(object instanceof org.bradetia.jdict.Class)) {
						log.error("no class defined for field " + fieldName);
					}
					if (fieldClazz == null && metaNode.isMissingNode() && fieldRef.isEmpty()) {
						// nothing tells how to read the value
						continue;
					}
					// This is the plain-value case: a field with neither "_meta" nor "ref" whose
					// type is not a Collection or Map. A null class cannot reach isAssignableFrom
					// here, because the check above has already skipped the case where class, meta
					// and ref are all absent.
					if (metaNode.isMissingNode() && fieldRef.isEmpty() && !(Collection.class.isAssignableFrom(fieldClazz) || Map.class.isAssignableFrom(fieldClazz))) {

						ObjectMapper om = getDeserializationConfig().getCustomJsonProvider().getContext(fieldClazz);

						// Measures are parsed from the field's text by DoubleMeasureDeserializer
						// instead of through Jackson.
						if (Measure.class.isAssignableFrom(fieldClazz)) {
							String fieldValueStr = jsonDataSetItemNode.path(fieldName).asText();
							fieldValue = DoubleMeasureDeserializer.parseMeasure(fieldValueStr);
						} else {
							// customized deserialization process
							fieldValue = getDeserializationConfig().customizedDeserializationProcess(object, jsonDataSetItemNode.path(fieldName), fieldClazz);

							// A non-null custom result wins. Otherwise, a class with a concrete
							// Jackson deserializer is converted straight from the tree, and any
							// other class is re-read from the node's JSON text. A read failure is
							// only logged and leaves the field unset.
							if (fieldValue == null) {
								if (isCustomDeserializer(fieldClazz)) {

									fieldValue = om.convertValue(
											jsonDataSetItemNode.path(fieldName),
											fieldClazz
									);
								} else {
									String fieldValueStr = jsonDataSetItemNode.path(fieldName).toString();
									try {
										fieldValue = om.readValue(fieldValueStr, fieldClazz);
									} catch (IOException ex) {
										log.error("field " + fieldName + " could not be deserialized.");
									}
								}
							}
						}

					} else {
						// Contained values are fields with no "ref" that have either a "_meta" or
						// a Collection/Map type. createContainer returns the container kind as a
						// string, of which "Map" is the one tested, plus the container object.
						// itemValues collects the entries before addToContainer fills the
						// container in one call.
						if (fieldRef.isEmpty()) {

							// contained objects
							Pair<String, Object> containerInformation
									= getDeserializationConfig().createContainer(fieldClazz, Optional.of(object), fieldName);
							String containerType = containerInformation.getLeft();
							Object container = containerInformation.getRight();
							Map<Object, Object> itemValues = new LinkedHashMap<>();
							JsonNode items;

							// An item that is itself a collection holds its elements directly
							// under "items" or "map". A field of any other object wraps them one
							// level deeper, under "items" first and then "map".
							if (object instanceof Collection && fieldName.equals("items")) {

								// JSON list with fieldName="items"
								items = jsonDataSetItemNode.path(fieldName);
							} else if (object instanceof Map && fieldName.equals("map")) {

								// JSON map with fieldName="map"
								items = jsonDataSetItemNode.path(fieldName);
							} else {

								// CAN BE Collection, Map or a single object
								items = jsonDataSetItemNode.path(fieldName).path("items");
								if (items.isMissingNode()) {

									// CAN BE Map or a single object
									items = jsonDataSetItemNode.path(fieldName).path("map");
								}
							}

							// For a jdict Class object, a field without "items" or "map" is read
							// as a single value, namely its own node.
							if (items.isMissingNode() && object instanceof org.bradetia.jdict.Class) {
								// a single object
								items = jsonDataSetItemNode.path(fieldName);
							}

							// --- iterate field entries
							Iterator<Map.Entry<String, JsonNode>> fieldIter;
							if (items.isArray()) {

								// for a collection, the nodes in the items array do not have a fieldName, because they
								// don't have a name in the JSON array. So here, construct a map with the index in
								// the fieldName and the node as value.
								Map<String, JsonNode> fieldMap = new LinkedHashMap<>();
								int iItem = 0;
								for (JsonNode item : items) {

									// For example, a field "tags" with three elements yields the
									// keys tags[0], tags[1] and tags[2]. These keys reach the
									// container only for a "Map" container whose value was
									// assigned directly.
									fieldMap.put(fieldName + "[" + iItem + "]", item);
									iItem++;
								}
								fieldIter = fieldMap.entrySet().iterator();
							} else {

								fieldIter = items.fields();
							}

							// --- loop over field entries
							while (fieldIter.hasNext()) {

								Map.Entry<String, JsonNode> field = fieldIter.next();
								String fieldKey = field.getKey();
								JsonNode item = field.getValue();

								// Elements without "ref" are decoded inline, using the element
								// type named in the field's "_meta" rather than anything on the
								// element itself.
								if (item.path("ref").isMissingNode()) {

									// get type of inner class
									type = metaNode.path("type").asText();

									// the type can be undefined for e.g. maps containing simple strings or numbers
									if (type.isEmpty()) {

										type = "String";
									}

									Class itemClazz = getDeserializationConfig().getClass(type);
									Object itemValue = null;
									boolean assignItemAsValue = false;

									// customized deserialization process
									itemValue = getDeserializationConfig().customizedDeserializationProcess(object, item, itemClazz);

									if (itemValue == null) {

										ObjectMapper om = getDeserializationConfig().getCustomJsonProvider().getContext(itemClazz);

										if (isCustomDeserializer(itemClazz)) {

											itemValue = om.convertValue(
													item,
													itemClazz
											);
											assignItemAsValue = true;
										} else {

											// Other types are read from the element's text wrapped
											// as a JSON string literal, with JsonStringEncoder
											// escaping quotes and backslashes. A number 42 is thus
											// read from the text "42" in quotes. A read failure
											// leaves itemValue null.
											String itemStr = "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(item.asText())) + "\"";
											try {
												itemValue = om.readValue(itemStr, itemClazz);
											} catch (IOException ex) {
												log.error("field " + fieldKey + " could not be deserialized.");
											}
										}
									} else {

										assignItemAsValue = true;
									}

									// For a "Map" container, a directly assigned value is stored
									// under the element key; otherwise every entry of items is
									// copied as key to text. That copy runs once per element, but
									// the keys repeat, so {"a":"x","b":"y"} still ends as a=x,
									// b=y.
									if (containerType.equals("Map")) {

										if (assignItemAsValue) {

											itemValues.put(fieldKey, itemValue);
										} else {

											// get strings that are in a map
											Iterator<Map.Entry<String, JsonNode>> keyIter = items.fields();
											while (keyIter.hasNext()) {

												Map.Entry<String, JsonNode> fieldEntry = keyIter.next();
												String key = fieldEntry.getKey();
												itemValues.put(key, fieldEntry.getValue().asText());
											}
										}
									} else {

										// Non-map containers use the keys of itemValues, in
										// insertion order, with null values.
										itemValues.put(itemValue, null);
									}
								} else {

									String ref = item.path("ref").asText();
									// A cached reference is added as it is. For a "Map" container,
									// the cast requires the cached object to be a Map.Entry, whose
									// key and value are copied.
									if (getExecCtx().getCacheMap().containsKey(ref)) {

										if (containerType.equals("Map")) {

											Map.Entry refEntry = (Map.Entry) getExecCtx().getCacheMap().get(ref);
											itemValues.put(refEntry.getKey(), refEntry.getValue());
										} else {

											itemValues.put(
													getExecCtx().getCacheMap().get(ref),
													null
											);
										}
									} else {
										// ref not found in cache
										// the field will be processed when finalizing the objects
										itemValues.clear();

										// An unresolved reference discards everything gathered for
										// this field and defers the whole field, because
										// finalizeObjects rebuilds it from all of its "ref"
										// entries.
										Map<String, Object> fieldMapToDo = getExecCtx().getToDo().get(itemId);
										if (fieldMapToDo == null) {
											fieldMapToDo = new HashMap<>();
										}
										fieldMapToDo.put(fieldName, getExecCtx().getFieldMap().get(fieldName));
										getExecCtx().getToDo().put(itemId, fieldMapToDo);

										break;
									}
								}
							}

							// When neither "items" nor "map" was found, the field's node itself
							// becomes the single key handed to addToContainer.
							if (items.isMissingNode()) {
								itemValues.put(jsonDataSetItemNode.path(fieldName), null);
							}

							// For "incomingActivities", findSubActivities adds references from the
							// item's "outgoingActivities" and filters the result, or defers the
							// field.
							if (fieldName.equals("incomingActivities") && !itemValues.isEmpty()) {
								findSubActivities(itemValues, itemId);
							}

							if (!itemValues.isEmpty()) {
								if (!getDeserializationConfig().addToContainer(itemValues, container, containerType, object)) {

									throw new IllegalStateException("item values of " + fieldName + " cannot be added to container because field value is not set");
								}
								fieldValue = container;
							}
						} else {

							// referenced object
							if (getExecCtx().getCacheMap().containsKey(fieldRef)) {
								fieldValue = getExecCtx().getCacheMap().get(fieldRef);
							} else {
								// ref not found in cache
								// the field will be processed when finalizing the objects
								Map<String, Object> fieldMapToDo = getExecCtx().getToDo().get(itemId);
								if (fieldMapToDo == null) {
									fieldMapToDo = new HashMap<>();
								}
								fieldMapToDo.put(fieldName, getExecCtx().getFieldMap().get(fieldName));
								getExecCtx().getToDo().put(itemId, fieldMapToDo);
							}
						}
					}

					// The descriptor decides how the value is set. A Class means an attribute of
					// an AttributeAccessor, or, as Map.class, a map item whose entries are merged
					// in. A Field or AttributeDescriptor goes to the matching POJO setter. Any
					// other descriptor leaves the value unassigned.
					if (fieldValue != null) {
						try {
							Object o = getExecCtx().getFieldMap().get(fieldName);
							if (o instanceof Class) {
								if (object instanceof AttributeAccessor) {
									try {
										getDeserializationConfig().setObjectInstanceField((AttributeAccessor) object, (Class) o, fieldName, fieldValue);
									} catch (IllegalStateException ex) {
										// The failure is logged at warn level but only when debug
										// is enabled, and processing moves on to the next field.
										if (log.isDebugEnabled()) {
											log.warn("attribute " + fieldName + " cannot be assigned a value", ex);
										}
									}
								} else if (o == Map.class) {
									if (object instanceof Map && fieldValue instanceof Map) {
										((Map) object).putAll((Map) fieldValue);
									} else {
										throw new IllegalArgumentException("map expected - object is no map");
									}
								} else {
									throw new IllegalStateException("cannot assign to an object (type=" + o.getClass().getName() + ", value=" + o + ") that is not an AttributeAccessor");
								}
							} else if (o instanceof Field) {
								Field field = (Field) o;
								getDeserializationConfig().setPOJOfieldValue(object, field, fieldValue);
							} else if (o instanceof AttributeDescriptor) {
								AttributeDescriptor attrDesc = (AttributeDescriptor) o;
								getDeserializationConfig().setPOJOAttrValue(object, attrDesc, fieldValue);
							}
						} catch (SecurityException | IllegalArgumentException ex) {
							// These exceptions, including the IllegalArgumentException thrown
							// above for a non-map target, are logged only at debug level, and the
							// item continues without this field.
							if (log.isDebugEnabled()) {
								log.debug(ex);
							}
						}
					}
				}
			}
			// The map is emptied once all fields of the item are handled; items that leave through
			// a continue above skip this step.
			getExecCtx().getFieldMap().clear();
		}
	}

	private void finalizeObjects() {

		for (Map.Entry<String, Map<String, Object>> entry : getExecCtx().getToDo().entrySet()) {

			String itemId = entry.getKey();
			getExecCtx().setId(itemId);
			Object object = getExecCtx().getCacheMap().get(itemId);
			Map<String, Object> fieldMapToDo = entry.getValue();
			JsonNode currentMetaNode = getExecCtx().getJsonDataSetNode().path(itemId).path("_meta");
			getExecCtx().setFieldMap(fieldMapToDo);

			for (Map.Entry<String, Object> entry2 : fieldMapToDo.entrySet()) {
				String fieldName = entry2.getKey();
				Object fieldValue = null;

				// A field counts as contained values when its own "_meta" has "total" or the item
				// itself is a collection; otherwise it is a single reference.
				if (!getExecCtx().getJsonDataSetNode().path(itemId).path(fieldName).path("_meta").path("total").isMissingNode() ||
						!currentMetaNode.path("total").isMissingNode()) {
					// contained objects
					JsonNode items;

					// A List item reads its "items" array directly. Other fields read the nested
					// "items" and fall back to the field node, with no "map" lookup here.
					if (object instanceof List && fieldName.equals("items")) {
						items = getExecCtx().getJsonDataSetNode().path(itemId).path(fieldName);
					} else {
						items = getExecCtx().getJsonDataSetNode().path(itemId).path(fieldName).path("items");
					}

					if (items.isMissingNode()) {
						items = getExecCtx().getJsonDataSetNode().path(itemId).path(fieldName);
					}

					Class fieldClazz = getClass(object, fieldName, getExecCtx().getFieldMap());
					Pair<String, Object> containerInformation = getDeserializationConfig().createContainer(fieldClazz, Optional.of(object), fieldName);
					String containerType = containerInformation.getLeft();
					Object container = containerInformation.getRight();
					Map<Object, Object> itemValues = new LinkedHashMap<>(items.size());

					for (JsonNode item : items) {
						String ref = item.path("ref").asText();
						if (getExecCtx().getCacheMap().containsKey(ref)) {
							if (containerType.equals("Map")) {
								Map.Entry refEntry = (Map.Entry) getExecCtx().getCacheMap().get(ref);
								itemValues.put(refEntry.getKey(), refEntry.getValue());
							} else {
								itemValues.put(
										getExecCtx().getCacheMap().get(ref),
										null
								);
							}
						}
					}
					if (!itemValues.isEmpty()) {
						if (!getDeserializationConfig().addToContainer(itemValues, container, containerType, object)) {

							throw new NullPointerException("item values cannot be added to the container due to unset field value for " + fieldName);
						}
						fieldValue = container;
					}
				} else {
					// referenced object
					String ref = getExecCtx().getJsonDataSetNode().path(itemId).path(fieldName).path("ref").asText();
					fieldValue = getExecCtx().getCacheMap().get(ref);
				}

				if (fieldValue != null) {
					// A list item receives the resolved elements directly through addAll instead
					// of a setter.
					if (object instanceof Collection && fieldName.equals("items")) {
						Collection c = (Collection) object;
						c.addAll((Collection) fieldValue);
					} else {
						try {
							Object o = fieldMapToDo.get(fieldName);
							// Unlike startDeserialization, there is no Map.class case here: a
							// Class descriptor requires an AttributeAccessor target.
							if (o instanceof Class) {
								Object target = getExecCtx().getCacheMap().get(itemId);
								if (target instanceof AttributeAccessor) {
									try {
										getDeserializationConfig().setObjectInstanceField((AttributeAccessor) target, (Class) o, fieldName, fieldValue);
									} catch (IllegalStateException ex) {
										if (log.isDebugEnabled()) {
											log.warn("attribute " + fieldName + " cannot be assigned a value", ex);
										}
									}
								} else {
									throw new IllegalStateException("cannot assign to an object that is not an AttributeAccessor");
								}
							} else if (o instanceof Field) {
								Field field = (Field) o;
								getDeserializationConfig().setPOJOfieldValue(getExecCtx().getCacheMap().get(itemId), field, fieldValue);
							} else if (o instanceof AttributeDescriptor) {
								AttributeDescriptor attrDesc = (AttributeDescriptor) o;
								getDeserializationConfig().setPOJOAttrValue(getExecCtx().getCacheMap().get(itemId), attrDesc, fieldValue);
							}
						} catch (SecurityException | IllegalArgumentException ex) {
							if (log.isDebugEnabled()) {
								log.debug(ex);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Load a deserialization config by comparing the provided URI with the keys
	 * in the <code>uri2configClass</code> map.
	 *
	 * @param self A URI, to create a corresponding deserialization config from the <code>uri2configClass</code> map.
	 * @param jsonDataSetNode A parsed JSON DataSet node that is passed to the deserialization config.
	 */
	protected void setDeserializationConfig(String self, JsonNode jsonDataSetNode) {

		// For example, the key "/orders/" matches the self "/api/orders", because appending a
		// slash gives "/api/orders/". The trailing slash lets a key ending in "/" match a self URI
		// that ends with the resource name.
		for (String partialUri : uri2configClass.keySet()) {

			// see if the resource name is contained in the self URI with a trailing /
			if ((self + "/").contains(partialUri)) {

				Class<? extends DeserializationConfig> dcClass = uri2configClass.get(partialUri);
				if (log.isDebugEnabled()) {
					log.debug("using deserialization config " + dcClass.getName());
				}
				Constructor<? extends DeserializationConfig> constructor;
				try {
					// getConstructor finds only public constructors, so the config class needs a
					// public one taking this deserializer, the data set node and the self URI. Any
					// reflection failure is wrapped in IllegalStateException.
					constructor = dcClass.getConstructor(ResourceDeserializer.class, JsonNode.class, String.class);

					deserializationConfig.get().push(
							constructor.newInstance(this, jsonDataSetNode, self)
					);

					// The data set node is also passed through the setter after construction.
					getDeserializationConfig().setJsonDataSetNode(jsonDataSetNode);

					return;
				} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
					throw new IllegalStateException("cannot create DeserializationConfig", ex);
				}
			}
		}

		// This is reached when no key matched, including when no config is registered at all.
		throw new IllegalStateException("no Deserialization Config defined");
	}

	/**
	 * Returns true when the item's node has at most one field, such as only "_meta". A missing
	 * node has size 0 and counts as a proxy too.
	 */
	private boolean isProxy(String id) {
		JsonNode node = getExecCtx().getJsonDataSetNode().path(id);
		return node.size() <= 1;
	}

	/**
	 * Resolves a field's declared type from its descriptor: a Field's type, an
	 * AttributeDescriptor's property type, or the descriptor itself cast to Class, where null
	 * stays null. For an array-typed attribute it uses the first parameter type of the predefined
	 * setter registered for the object's runtime class, after renaming the field through
	 * getMappedFieldNames. A missing class entry or setter throws UnsupportedOperationException.
	 */
	private Class getClass(Object clazz, String fieldName, Map<String, Object> fieldMap) {
		Class fieldClass;
		Object fieldDesc = fieldMap.get(fieldName);
		if (fieldDesc instanceof Field) {
			Field field = (Field) fieldDesc;
			fieldClass = field.getType();
		} else if (fieldDesc instanceof AttributeDescriptor) {
			fieldClass = ((AttributeDescriptor) fieldDesc).getPropertyType();
			if (fieldClass.isArray()) {
				if (!getDeserializationConfig().getPredefinedSetter().containsKey(clazz.getClass())) {
					throw new UnsupportedOperationException("The class of the field " + fieldName + " could not be retrieved!");
				}
				Map<String, Method> setterMap = getDeserializationConfig().getPredefinedSetter().get(clazz.getClass());

				if (getDeserializationConfig().getMappedFieldNames().containsKey(clazz.getClass())) {
					Map<String, String> fieldNamesMap = getDeserializationConfig().getMappedFieldNames().get(clazz.getClass());
					if (fieldNamesMap.containsKey(fieldName)) {
						fieldName = fieldNamesMap.get(fieldName);
					}
				}

				if (!setterMap.containsKey(fieldName)) {
					throw new UnsupportedOperationException("The class of the field " + fieldName + " could not be retrieved!");
				}

				Method setterMethod = setterMap.get(fieldName);

				Class<?>[] paramterTypes = setterMethod.getParameterTypes();
				fieldClass = paramterTypes[0];
			}
		} else {
			fieldClass = (Class) fieldDesc;
		}

		return fieldClass;
	}

	/**
	 * Check if there is a usable deserializer for the given <code>clazz</code>.
	 *
	 * @param clazz the class to be deserialized
	 * @return <code>true</code> if there is a deserializer available, else
	 * <code>false</code>.
	 */
	public boolean isCustomDeserializer(Class clazz) {
		// jdict Class types always report false, and a null class throws NullPointerException.
		if (org.bradetia.jdict.Class.class.isAssignableFrom(Objects.requireNonNull(clazz))) {
			return false;
		}
		// This uses the DeserializationContext of the current call. A deserializer that is an
		// AbstractDeserializer, which Jackson uses for abstract types, counts as none. A lookup
		// failure is logged and gives false.
		JavaType jacksonType = getExecCtx().getDc().getTypeFactory().constructType(clazz);
		JsonDeserializer<?> deserializer = null;
		try {
			deserializer = getExecCtx().getDc().findRootValueDeserializer(
					jacksonType
			);
		} catch (JsonMappingException ex) {
			log.error(ex);
		}

		boolean is = false;
		if (deserializer != null
				&& !AbstractDeserializer.class.isAssignableFrom(deserializer.getClass())) {
			is = true;
		}
		return is;
	}

	private void findSubActivities(Map<Object, Object> itemValues, String itemId) {
		JsonNode items
				= getExecCtx().getJsonDataSetNode().path(itemId).path("outgoingActivities").path("items");
		for (JsonNode item : items) {
			String ref = item.path("ref").asText();
			if (getExecCtx().getCacheMap().containsKey(ref)) {
				itemValues.put(getExecCtx().getCacheMap().get(ref), null);
			} else {
				// ref not found in cache
				// the field will be processed when finalizing the objects
				itemValues.clear();
				Map<String, Object> fieldMapToDo = getExecCtx().getToDo().get(itemId);
				if (fieldMapToDo == null) {
					fieldMapToDo = new HashMap<>();
				}
				fieldMapToDo.put("incomingActivities", getExecCtx().getFieldMap().get("incomingActivities"));
				getExecCtx().getToDo().put(itemId, fieldMapToDo);

				break;
			}
		}
		if (!itemValues.isEmpty()) {
			Iterator<Map.Entry<Object, Object>> iterator = itemValues.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Object, Object> entry = iterator.next();
				ProcessTemplate processTemplate = (ProcessTemplate) entry.getKey();
				if (!processTemplate.getCommonName().contains(itemId)) {
					iterator.remove();
				}
			}
		}
	}
}
