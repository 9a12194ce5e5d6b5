/*
 * Turns a ResourceWrapper into JSON with an outer "_meta" block and a "_dataSet" object keyed by
 * resource ids. serialize resets the per-thread state and reads expand, exclude, limit and offset
 * from query parameters, special instructions and filter expressions. It then classifies the root
 * and hands it to serializeObject. That method writes the root and then loops over objects queued
 * in objectSetMapTL, writing each as another "_dataSet" entry. Nested values go through
 * serializeObjectAsResourceObject, serializeObjectAsMap, serializeObjectAsCollection and
 * serializeObjectToLevel, which share the visited set (a repeat becomes a "ref"), the level map
 * and the pagination values.
 */
package org.bradetia.rest.base.mapping;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.beans.IntrospectionException;
import java.beans.Transient;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.BuiltinType;
import org.bradetia.component.toolbox.ToolBoxNoMethodException;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.TransientAttribute;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.base.resource.CollectionResource;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.util.ArraysHelper;
import org.bradetia.util.StringHelper;

/**
 * Jackson serializer whose per-request state lives entirely in ThreadLocals, so several threads
 * can use one instance while each keeps its own visited set, limits and root. A second top-level
 * call on the same thread while one is running is rejected.
 */
public class ResourceSerializer extends JsonSerializer<ResourceWrapper> {

	private static final Logger log = Logger.getLogger(ResourceSerializer.class);

    /**
     * JSON field names used in the output: "_meta" holds resource metadata, "map" wraps map
     * entries, "items" holds collection elements, "ref" points to an id already written elsewhere,
     * and "_dataSet" holds the top-level entries.
     */
    private static final String META = "_meta";
    private static final String MAP = "map";
    private static final String COLLECTION = "items";
    private static final String INTERNALREF = "ref";
    private static final String ID = "id";
    private static final String DATASET = "_dataSet";
    /**
     * Cap used by checkMaxObjectSetSize for FREE roots: once 50000 objects are in the visited set,
     * further objects are skipped without output.
     */
    private static final int nbrOfMaxObject = 50000;

    /**
     * Names of the query parameters read by serialize; the same constants are also the keys of the
     * wrapper's special-instructions map and build the pagination links in getSubCollection.
     */
    public enum ProcessingOptionType {
        LIMIT("limit"),
        OFFSET("offset"),
        EXPAND("expand"),
        EXCLUDE("exclude");

        private final String name;

        ProcessingOptionType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Static, so it is shared by every instance and thread. getCollectionResourceFromObject looks
     * up a collection's URI here, and a hit is paginated instead of being rebuilt from the
     * collection.
     */
    private static Map<URI, CollectionResource> cacheMap = new HashMap<>();

	/**
	 * Root classification set by serialize. NOTSET marks the state before classification. FREE
	 * enables the object-count cap. OBJECTSET_OR_OBJECTSET_ROOT limits output to the root object
	 * set's content and forbids expand=2.
	 */
	private enum RootObjectType{
		FREE, OBJECTSET_OR_OBJECTSET_ROOT, COLLECTION, MAP, NOTSET
	}
	
    /**
     * Default page size; Integer.MAX_VALUE means no paging unless limit or offset is given.
     */
    private final static Integer STD_LIMIT = Integer.MAX_VALUE;
 
    /**
     * Objects whose content has already been written in this request; meeting one again writes
     * only a "ref". Lookup uses equals/hashCode.
     */
    private ThreadLocal<Set<Object>> visited;
    private ThreadLocal<RootObjectType>  rootType;
    /**
     * Identity-keyed queue of objects to emit as separate "_dataSet" entries, mapped to (parent
     * URI, already written). Identity keys keep equal but distinct objects apart.
     */
    private ThreadLocal<Map<Object, Pair<URI, Boolean>>> objectSetMapTL;
    /**
     * Smallest nesting level at which each object was met, kept by registerLevel; serializeObject
     * reads it when writing queued objects.
     */
    private ThreadLocal<Map<Object, Integer>> objectToLevel;
    private ThreadLocal<Object> rootObject;
    private ThreadLocal<ObjectSet> rootOs;
    /**
     * Ids whose output is suppressed; compared after stripId. Filled from the exclude parameter
     * and IGNORED_FIELD_NAMES, and emptied in serialize's finally block.
     */
    private ThreadLocal<List<String>> excludedIds;
    /**
     * Classes whose values are skipped; matched by exact class, so subclasses are not excluded.
     */
    private ThreadLocal<List<Class>> excludedClasses;
    private ThreadLocal<MultivaluedMap<String, String>> queryParameters;
    /**
     * Page size and start index for collections, passed to getCollectionResourceFromObject for
     * every collection and map.
     */
    private ThreadLocal<Integer> limit;
    private ThreadLocal<Integer> offset;
    private ThreadLocal<ResourceWrapper.MODE> mode;
    private ThreadLocal<String> source;
	private ThreadLocal<SerializationConfig> serializationConfig;
	/**
	 * Guards against a nested top-level call on the same thread; set at the start of serialize and
	 * reset in its finally block.
	 */
	private ThreadLocal<Boolean> alreadyCalled;
    
    /**
     * Keys of the wrapper's filter expression map: READWRITE_ONLY expects a Boolean,
     * IGNORED_CLASSES a List of Class, and IGNORED_FIELD_NAMES a List of id strings that are added
     * to excludedIds.
     */
    public enum FilterExpressionType {
		READWRITE_ONLY,IGNORED_CLASSES,IGNORED_FIELD_NAMES
	}

    /**
     * With no config, each thread falls back to its own DefaultSerializationConfig.
     */
    public ResourceSerializer() {
    	this(null);
	}
    
	public ResourceSerializer(SerializationConfig serializationConfig) {
		init(serializationConfig);
	}

	/**
	 * Creates every ThreadLocal; withInitial gives each thread fresh collections and defaults on
	 * first access, while the others start as null.
	 */
	private void init(SerializationConfig serializationConfig) {
		queryParameters = new ThreadLocal<>();
		alreadyCalled = ThreadLocal.withInitial(()->false);
		excludedClasses = ThreadLocal.withInitial(ArrayList::new);
		excludedIds = ThreadLocal.withInitial(ArrayList::new);
		visited = ThreadLocal.withInitial(HashSet::new);
		rootObject = new ThreadLocal<>();
		rootOs = new ThreadLocal<>();
		limit = ThreadLocal.withInitial(()->STD_LIMIT);
		offset = ThreadLocal.withInitial(()->0);
		mode = ThreadLocal.withInitial(()->ResourceWrapper.MODE.SERVER);
		source = new ThreadLocal<>();
		objectSetMapTL = ThreadLocal.withInitial(IdentityHashMap::new);
		objectToLevel = ThreadLocal.withInitial(HashMap::new);
		// The supplier captures the constructor argument, so every thread gets that same config
		// instance; when it is null, each thread gets its own new DefaultSerializationConfig.
		this.serializationConfig = ThreadLocal.withInitial(()->serializationConfig!=null ? serializationConfig : new DefaultSerializationConfig());
		//tl stores reference to object, but does not make a copy - so client might
		//inject his own SerializationConfiguration.
		if(serializationConfig!=null) {
			// The explicit set and the clear() below act only on the constructing thread; other
			// threads get the config later through the supplier.
			this.serializationConfig.set(serializationConfig);
		}
		this.serializationConfig.get().clear();

		// No initial value; serialize sets NOTSET before anything reads it.
		rootType = new ThreadLocal<>();
	}


    @Override
    public void serialize(ResourceWrapper resourceWrapper, JsonGenerator jsonGen, SerializerProvider svcProvider) throws IOException, JsonProcessingException {

    	try {
    		// A nested top-level call on this thread would overwrite state the outer call is still
    		// using, so it fails at once.
    		if(alreadyCalled.get()==true) {
    			throw new IllegalStateException("should not happen: reentry into ResourceSerializer at top-level");
    		}
    		alreadyCalled.set(true);
    		// Resets everything a previous request on this thread left behind; excludedIds and
    		// source were already emptied by that request's finally block.
    		objectToLevel.get().clear();
    		// remove() followed by get() re-runs the initial supplier, so each request starts from
    		// the constructor's config (or a fresh default) after clear().
    		serializationConfig.remove();
    		serializationConfig.get().clear();
	    	
	    	limit.set(STD_LIMIT);
	    	offset.set(0);
	    	excludedClasses.set(new ArrayList<>());
	    	visited.get().clear();
	        objectSetMapTL.get().clear();
	    	rootType.set(RootObjectType.NOTSET);
	        // Default depth is 1. The value -1 means unlimited, because the depth checks skip when
	        // maxLevel is -1.
	        Integer maxSerializationLevel = 1;
	        Optional<String> expOpt = Optional.empty();
	        Optional<String> excludedIdsOpt = Optional.empty();
	        if (resourceWrapper.getQueryParams() != null) {
	            expOpt = Optional.ofNullable(resourceWrapper.getQueryParams().getFirst(ProcessingOptionType.EXPAND.getName()));
	            excludedIdsOpt = Optional.ofNullable(resourceWrapper.getQueryParams().getFirst(ProcessingOptionType.EXCLUDE.getName()));
	        }
	        // A non-numeric expand value is logged and the default of 1 is kept.
	        if (expOpt.isPresent()) {
	        	try {
                    maxSerializationLevel = Integer.valueOf(expOpt.get());
                } catch (NumberFormatException ex) {
                	log.info("value of query parameter expand is not of type integer. Value: "+expOpt.get(), ex);
                }
	        }
	        Object object = resourceWrapper.getRootObject();
	        // A JAX-RS Response is serialized through its entity, not the response object itself.
	        if(object instanceof Response){
	        	object = ((Response) object).getEntity();
	        }
	        // For an EarlyBoundObject in a non-default object set, one element of the key set
	        // becomes the root. findAny picks it, so with several keys which one is arbitrary. A
	        // proxy key is first resolved through the registry by its POID. Every other content
	        // element is queued unwritten under the marker URI "CLUSTERED", so serializeObject
	        // later writes it as its own "_dataSet" entry. expand=0 or a missing object set skips
	        // all of this.
	        if(!resourceWrapper.isForceIgnoreObjectSet() && object instanceof EarlyBoundObject) {
            	EarlyBoundObject ebo = (EarlyBoundObject) object;
            	ObjectSet os = ebo.getObjectSet();
            	
            	if(os!=null && maxSerializationLevel !=0) {
        	            BoundObjectInstance keyObject = (BoundObjectInstance) Optional.ofNullable(os.getKeySet())
        	            		.flatMap(ks->ks.stream().findAny()).orElse(null);
        	            if(keyObject!=null) {
        	            	if(keyObject.isProxy()) {
    	            			keyObject = (BoundObjectInstance) os.getRegistry().lookup(keyObject.getPOID());
    	            		}
        	            	if(os!=os.getRegistry().getDefaultObjectSet()) {
        	            		//for clustered objects, the key object of the ObjectSet becomes the root
        	            		object= keyObject;
        	            		//remaining elements of the ObjectSet are written to the data set later
	        	            	for(EarlyBoundObject eob: os.getContent()) {
	        	            		if(eob!=object) {
	        	            			objectSetMapTL.get().put(eob, Pair.of(URI.create("CLUSTERED"), false));
	        	            		}
	        	            	}
        	            	}
        	            }
            	}
	        }
	        // Classification runs on the possibly replaced root, so a key object chosen above
	        // becomes an object-set root through the BoundObjectInstance branch.
	        rootObject.set(object);
	        if(rootType.get()==RootObjectType.NOTSET){
	        	if(rootObject.get() instanceof Collection){
	        		rootType.set(RootObjectType.COLLECTION);
	        	} else if(rootObject.get() instanceof Map){
	        		rootType.set(RootObjectType.MAP);	
	        	} else if(rootObject.get() instanceof ObjectSet){
	        		rootType.set(RootObjectType.OBJECTSET_OR_OBJECTSET_ROOT);	
	            	rootOs.set((ObjectSet) rootObject.get());
	        	} else if(rootObject.get() instanceof BoundObjectInstance){
	            	// A bound instance counts as an object-set root only when its set is non-null,
	            	// is not the registry's default set, and has non-empty content; otherwise it
	            	// is FREE.
	            	if(((BoundObjectInstance) rootObject.get()).getObjectSet()!=null
	            			&& ((BoundObjectInstance) rootObject.get()).getObjectSet()!=
	            			((BoundObjectInstance) rootObject.get()).getObjectSet()
	            			.getRegistry().getDefaultObjectSet()
		        			&& ((BoundObjectInstance) rootObject.get()).getObjectSet().getContent()!=null
		        			&& !((BoundObjectInstance) rootObject.get()).getObjectSet().getContent().isEmpty()
	            			){
	            		rootType.set(RootObjectType.OBJECTSET_OR_OBJECTSET_ROOT);
	            		rootOs.set(((BoundObjectInstance) rootObject.get()).getObjectSet());
	            	}else {
	            		rootType.set(RootObjectType.FREE);
	            	}
	        	}else {
	        		rootType.set(RootObjectType.FREE);
	        	}
	        }
	        // Forcing the object set to be ignored turns an object-set root back into FREE, which
	        // also brings back the object-count cap.
	        if(rootType.get()==RootObjectType.OBJECTSET_OR_OBJECTSET_ROOT){
	        	if(resourceWrapper.isForceIgnoreObjectSet()){
	        		rootType.set(RootObjectType.FREE);
	        	}
	        }
	        // expand above 2, or exactly 2 for a non-FREE root, is turned into -1 (unlimited). For
	        // example expand=3 gives -1, while expand=2 on a FREE root stays 2. The
	        // special-instruction expand read further down comes after this check and does not go
	        // through it.
	        if(maxSerializationLevel>2 || (maxSerializationLevel==2 && rootType.get()!=RootObjectType.FREE)) {
	        	log.warn("illegal expand parameter = " +maxSerializationLevel+ ": reset to -1");
	        	maxSerializationLevel=-1;
	        }
	        queryParameters.set(resourceWrapper.getQueryParams());
	        Map<FilterExpressionType, Object> filterExpressionsMap = resourceWrapper.getFilterExpressions();
	        // A config on the wrapper replaces the thread's config for this request and is cleared
	        // before use.
	        if(resourceWrapper.getSerializationConfig()!=null) {
	        	serializationConfig.set(resourceWrapper.getSerializationConfig());
        		serializationConfig.get().clear();
	        }
	        
	        // Only the first value of limit and offset is used. Any runtime failure is logged and
	        // keeps what was already set: with limit=10&offset=abc, limit becomes 10 and offset
	        // stays 0.
	        if(queryParameters.get() != null)  {
	        	try {
                    if(queryParameters.get().containsKey(ProcessingOptionType.LIMIT.getName())) {
                        limit.set(Integer.valueOf(queryParameters.get().get(ProcessingOptionType.LIMIT.getName()).get(0)));
                    }
                    if(queryParameters.get().containsKey(ProcessingOptionType.OFFSET.getName())) {
                    	offset.set(Integer.valueOf(queryParameters.get().get(ProcessingOptionType.OFFSET.getName()).get(0)));
                    }
                } catch (RuntimeException ex) {
                	log.warn("during pagination parameter processing.", ex);
                }
	        }
	        // Special instructions override the query parameters; their values are cast to String
	        // before parsing.
	        if(resourceWrapper.getSpecialInstructions()!=null &&
	        		resourceWrapper.getSpecialInstructions().get(ProcessingOptionType.LIMIT)!=null ) {
	        	limit.set(null);
	        	try {
                    limit.set(Integer.valueOf((String) resourceWrapper.getSpecialInstructions().get(ProcessingOptionType.LIMIT)));
                } catch (NumberFormatException ex) {
                	log.error("during mapping of special instruction limit", ex);
                }
	        }
	        if(resourceWrapper.getSpecialInstructions()!=null &&
	        		resourceWrapper.getSpecialInstructions().get(ProcessingOptionType.OFFSET)!=null ) {
	        	offset.set(null);
	        	try {
                    offset.set(Integer.valueOf((String) resourceWrapper.getSpecialInstructions().get(ProcessingOptionType.OFFSET)));
                } catch (NumberFormatException ex) {
                	log.error("during mapping of special instruction offset", ex);
                }
	        }
	        if(resourceWrapper.getSpecialInstructions()!=null &&
	        		resourceWrapper.getSpecialInstructions().get(ProcessingOptionType.EXPAND)!=null ) {
	        	try {
                    maxSerializationLevel=Integer.valueOf((String) resourceWrapper.getSpecialInstructions().get(ProcessingOptionType.EXPAND));
                } catch (NumberFormatException ex) {
                	log.error("during mapping of special instruction expand");
                }
	        }
	        // The exclude parameter is a comma-separated id list, for example "a,b" excludes ids
	        // "a" and "b"; parts are not trimmed.
	        if (excludedIdsOpt.isPresent()) {
	        	excludedIds.get().addAll(java.util.Arrays.asList(excludedIdsOpt.get().split(",")));
	        }
	        // Ignored field names go into the same list as excluded ids, so they are matched
	        // against resource ids rather than attribute names.
	        if(filterExpressionsMap != null && filterExpressionsMap.containsKey(FilterExpressionType.IGNORED_FIELD_NAMES)) {
	        	try {
                        excludedIds.get().addAll((List<String>) filterExpressionsMap.get(FilterExpressionType.IGNORED_FIELD_NAMES));
                    } catch (Exception ex) {
                        log.error("could not set excluded classes", ex);
                    }
	        }
	        // Ignored classes replace the list rather than adding to it.
	        if(filterExpressionsMap != null && filterExpressionsMap.containsKey(FilterExpressionType.IGNORED_CLASSES)) {
	        	try {
                        excludedClasses.set((List<Class>) filterExpressionsMap.get(FilterExpressionType.IGNORED_CLASSES));
                    } catch (Exception ex) {
                        log.error("could not set excluded classes", ex);
                    }
	        }

	        // Mode defaults to SERVER every request; CLIENT mode requires a non-empty source and
	        // otherwise aborts serialization.
	        mode.set(ResourceWrapper.MODE.SERVER);
	        source.set(null);
	        if(resourceWrapper.getMode()!=null) {
	        	mode.set(resourceWrapper.getMode());
	        	if(mode.get() == ResourceWrapper.MODE.CLIENT) {
                    if(StringHelper.isNotEmpty(resourceWrapper.getSource())) {
                        source.set(resourceWrapper.getSource());
                    } else {
                        throw new IllegalStateException("no source defined");
                    }
                }
	        }


	        // The context's absolute path wins over the request URI. path may stay null, and
	        // several later steps need a non-null parent URI.
	        URI path=null;
	        if(resourceWrapper.getContext()!=null){
	        	path=resourceWrapper.getContext().getAbsolutePath();
	        } else if (resourceWrapper.getRequestURI()!=null) {
	            path=resourceWrapper.getRequestURI();
	        }

	        try {
                // Top level starts at level 0 with no owner and no field name.
                serializeObject(maxSerializationLevel, 0, null,null, object, jsonGen, path, filterExpressionsMap, serializationConfig.get(), resourceWrapper);
            } catch (IOException|URISyntaxException ex){
	            throw new IllegalStateException("object " + object + " cannot be serialized", ex);
	        }


	    } catch (RuntimeException t) {
	    	log.error("error during serialization", t);
	    	throw t;
	    }finally {
	    	// Only excludedIds, source and the reentry flag are reset here; the remaining state is
	    	// reset at the start of the next serialize on this thread.
	    	excludedIds.get().clear();
	        source.set(null);
		    alreadyCalled.set(false);

	    }
    }
    
   
    /**
     * Writes the outer document {"_meta": …, "_dataSet": {…}}, then keeps writing queued reference
     * targets into "_dataSet" until none are left unwritten.
     */
    private void serializeObject(Integer maxLevel, Integer actLevel, Object ownerObject, String fieldName, Object inputObject, JsonGenerator jsonGen, URI parentURI, Map<FilterExpressionType, Object> filterExpressions, SerializationConfig serializationConfig, ResourceWrapper w) throws IOException, IllegalArgumentException, URISyntaxException {
    	
        Pair<Boolean,Object> directMappingPair;

		// The config's id for the root must not be null here, because stripId rejects null.
		String idOfRoot = serializationConfig.getId(inputObject, ownerObject, fieldName, parentURI, null);
        
		// An excluded root produces no output at all, not even braces.
		if(excludedIds.get().contains(stripId(idOfRoot))){
			//object was excluded by user-supplied REST-Parameter
			return; 
		}
        if(log.isDebugEnabled()) {
        	log.debug("start serializing object "  + inputObject);
        }
        jsonGen.writeStartObject();
        
        // Collection and map roots get collection metadata whose id and root are the root id and
        // whose self link is parentURI; parentURI must be non-null here.
        if(inputObject instanceof Collection){

            CollectionResource rootRes
            	= createCollectionResourceFromCollection(ownerObject, fieldName, (Collection) inputObject, parentURI, w);
            rootRes.getMeta().setRoot(idOfRoot);
            rootRes.getMeta().setId(idOfRoot);
            rootRes.getMeta().setSelf(parentURI.toString());
            if(log.isDebugEnabled()) {
            	log.debug("writing collection META data " + rootRes.getMeta());
            }
            jsonGen.writeObjectField(META,rootRes.getMeta());

        } else if(inputObject instanceof Map){
        	Collection rootColFromMap = ((Map) inputObject).values();
            CollectionResource rootRes
            	= createCollectionResourceFromCollection(ownerObject, fieldName, rootColFromMap, parentURI, w);
            rootRes.getMeta().setRoot(idOfRoot);
            rootRes.getMeta().setId(idOfRoot);
            rootRes.getMeta().setSelf(parentURI.toString());
            if(log.isDebugEnabled()) {
            	log.debug("writing map META data " + rootRes.getMeta());
            }
            jsonGen.writeObjectField(META,rootRes.getMeta());

        }else if(inputObject instanceof URI  || inputObject instanceof URL){
        	
        }else{
            // On the only call, from serialize, rootObject holds the same object as inputObject.
            Resource rootRes = createResourceFromObject(rootObject.get(), parentURI, Optional.empty(), serializationConfig, w);
            rootRes.getMeta().setRoot(idOfRoot);
            if(rootRes.getMeta().getSelf()==null&&parentURI!=null){
                rootRes.getMeta().setSelf(parentURI.toString());
            }

            jsonGen.writeObjectField(META,rootRes.getMeta());
        }
        if(log.isDebugEnabled()) {
        	log.debug("begin " + DATASET);
        }

        // A root of a direct mapping type is embedded as a JSON string under "content" instead of
        // being walked.
        directMappingPair = checkIfDirectMappingType(inputObject, "Object");
        boolean isDirect = directMappingPair.getLeft();

        jsonGen.writeObjectFieldStart(DATASET);
        // An empty id falls back to the parent URI, so the "_dataSet" entry is keyed by the
        // request path.
        if(idOfRoot==null||idOfRoot.isEmpty()){
            idOfRoot = Objects.requireNonNull(parentURI, "parent URI must not be null").toString();
        }
        // Collections and maps write their own field under idOfRoot inside the callee, so only
        // other roots get the wrapping object here.
        if(!(inputObject instanceof Collection) && !(inputObject instanceof Map)){
            if(log.isDebugEnabled()) {
            	log.debug("writing object valued field for " + idOfRoot);
            }
            jsonGen.writeObjectFieldStart(idOfRoot);
        }
        if(isDirect){
            // CustomJsonProvider's context serializes the value on its own into a string, which is
            // then written as a string field, not as nested JSON.
            String objStr = new CustomJsonProvider().getContext(null).writeValueAsString(inputObject);
            jsonGen.writeStringField("content", objStr);
        } else if(inputObject instanceof Collection){

            serializeObjectAsCollection(inputObject, ownerObject, parentURI, idOfRoot, serializationConfig, w, jsonGen,actLevel, maxLevel, filterExpressions, true);


        } else if(inputObject instanceof Map){
            serializeObjectAsMap((Map) inputObject, null, ownerObject, parentURI, idOfRoot, serializationConfig, w, jsonGen,actLevel, maxLevel, filterExpressions, true);


        } else {

            // The root goes in with asRef false; serializeObjectAsResourceObject recognizes it as
            // the unvisited root and writes its "_meta" and attributes directly.
            serializeObjectAsResourceObject(inputObject, null, parentURI, idOfRoot, serializationConfig, w, jsonGen, maxLevel, actLevel, filterExpressions, false);

        }
        if(!(inputObject instanceof Collection) && !(inputObject instanceof Map)){
            jsonGen.writeEndObject();
        }
        // Each pass snapshots the entries still marked unwritten. Writing one entry can queue more
        // references, so the loop repeats until a pass finds nothing new. For example, a root
        // holding child C writes {"ref": idC} and queues C, and the next pass writes C under key
        // idC.
        Set<Object> unserializedObjects = new HashSet<>();
        boolean anyNewObjects = true;
        while (anyNewObjects) {
            unserializedObjects.clear();
            if(objectSetMapTL.get().isEmpty()) {
                anyNewObjects = false;
            }
            Map<Object, Pair<URI, Boolean>> dataSetMap = objectSetMapTL.get();
            for(Object o :dataSetMap.keySet()) {
                boolean mapped = dataSetMap.get(o).getValue();
                if(!mapped) {
                    unserializedObjects.add(o);
                }
            }
            if(unserializedObjects.isEmpty()) {
                anyNewObjects=false;
            }
            for(Object addObject : unserializedObjects) {

                // A fresh Resource supplies the metadata id, which becomes the "_dataSet" key of
                // the entry.
                Resource addRes = createResourceFromObject(addObject, parentURI, Optional.empty(), serializationConfig, w);
                String id = addRes.getMeta().getId();
                URI objectsParentURI = dataSetMap.get(addObject).getKey();
                // Removed from visited so the entry gets its content written instead of becoming a
                // "ref" to itself.
                visited.get().remove(addObject);
                Integer level = objectToLevel.get().get(addObject);
                // For an object-set root, a content element outside the key set switches maxLevel
                // to -1 (unlimited); maxLevel is the method's own variable, so this also holds for
                // every entry written after it. Clustered elements queued under "CLUSTERED" come
                // through here, because they never had a level registered.
                if(rootType.get()==RootObjectType.OBJECTSET_OR_OBJECTSET_ROOT &&
                		rootOs.get().getContent().contains(addObject)
                		&&!rootOs.get().getKeySet().contains(addObject)) {
                	maxLevel=-1;
                }
                // Unless depth is unlimited, a queued object must have a level from registerLevel;
                // a missing level means it was queued without going through a serialize method.
                if(maxLevel>-1 && level==null){
                   throw new IllegalStateException("object not found - this should not happen");
                }

                if(addObject instanceof Collection){
                    // These calls pass no asRef, so the queued object's own fields are written in
                    // full instead of as references.
                    serializeObjectAsCollection(addObject, ownerObject, objectsParentURI, id, serializationConfig, w, jsonGen,level, maxLevel, filterExpressions );
                } else if(addObject instanceof Map){
                    serializeObjectAsMap((Map) addObject, null, ownerObject, objectsParentURI, id, serializationConfig, w, jsonGen,level, maxLevel, filterExpressions );
                } else {

                    serializeObjectAsResourceObject(addObject, null, objectsParentURI, id, serializationConfig, w, jsonGen, maxLevel, level, filterExpressions);

                }
                // Marks the entry written while keeping its original parent URI.
                objectSetMapTL.get().put(addObject, Pair.of(objectsParentURI, true));
            }
        }
        if(log.isDebugEnabled()) {
        	log.debug("end of " + DATASET);
        }
        // Closes "_dataSet" and then the outer document object.
        jsonGen.writeEndObject();
        if(log.isDebugEnabled()) {
        	log.debug("end of JSON output");
        }
        jsonGen.writeEndObject();

    }


    //without meta, ressource-object, DATASET and top-level
    private void serializeObjectToLevel(Integer maxLevel, Integer actLevel, Object inputObject, String typeOfCollection, JsonGenerator jg, URI parentURI, Map<FilterExpressionType, Object> filterExpressions,SerializationConfig serializationConfig, ResourceWrapper w, Boolean... asRef) throws IOException, IllegalArgumentException, URISyntaxException {
    	// Writes an object's attributes as fields into the JSON object already opened by the
    	// caller, without its own "_meta", and does nothing for objects outside the root object
    	// set. asRef is passed on so that nested objects become references.
    	if(isOutofObjectSetScope(inputObject) ){
        	return;
        }
       
    	
		// The attribute map is built before the depth check, because the excluded-class branch
		// below walks its keys.
		Map<String, Object> fieldMap = getAttributeValuesMap(inputObject,filterExpressions);
        // At or beyond the depth limit, a referencable object's attributes are not written. Only
        // when its class is excluded and it has an attribute named "_meta" does it write a "ref"
        // and queue that attribute's value, unless it is already queued or lies outside the root's
        // key set.
        if (actLevel >= maxLevel && maxLevel != -1 && objectIsReferencable(serializationConfig, inputObject)){            	
        	String rootId = serializationConfig.getId(inputObject, null, null, parentURI, null);
        	if (excludedClasses.get() != null && excludedClasses.get().contains(inputObject.getClass())) {
                //TODO: Check if this is really correct because of infinite recursion
                for (String fieldName : fieldMap.keySet()) {
                    String name = fieldName;
                    if(name.equals(META)) {
                        Object objectToSerialize = fieldMap.get(fieldName);
                        if(log.isDebugEnabled()) {
                        	log.debug(actLevel + "> writing internal ref " + rootId);
                        }
                        jg.writeObjectField(INTERNALREF, rootId);
                        if(objectSetMapTL.get().containsKey(objectToSerialize)) {
                        	continue;
                        }else if(outOfScope(objectToSerialize)) {
                        	continue;
                        }
                        objectSetMapTL.get().put(objectToSerialize, Pair.of(parentURI, false));            
                    }
                }
            }
		} else {
            for (String fieldName : fieldMap.keySet()) {
                Object attributeValue = fieldMap.get(fieldName);
                // The config may rename the attribute and replace its value; a null value or a
                // null name after this drops the attribute, so null attributes never appear.
                String name = serializationConfig.nameMapping(attributeValue, inputObject, fieldName);
                attributeValue = serializationConfig.applySpecialActions(attributeValue, inputObject, name);

                boolean asReference = false;
                // asRef is a varargs flag; when it is missing, attributes are written inline.
                if (asRef!=null && asRef.length>0) {
                    asReference = asRef[0];
                }
                
                if (attributeValue != null && name != null) {
                    Class clazz = attributeValue.getClass();
                    if (excludedClasses.get() != null) {
                        if (excludedClasses.get().contains(clazz)) {
                            continue;
                        }
                    }

                    // The context string tells additionalDirectMappingInstructions whether the
                    // value is an object, collection or map.
                    String context = "Object";
                    if (attributeValue instanceof Collection) {
                        context = "Collection";
                    }
                    if (attributeValue instanceof Map) {
                        context = "Map";
                    }
                    Pair<Boolean, Object> directMappingPair = checkIfDirectMappingType(attributeValue, context);
                    if (directMappingPair.getLeft()) {
                        if(log.isDebugEnabled()) {
                        	log.debug(actLevel + "> writing object field " + name);
                        }
                        // Direct mapping values such as plain data go straight to the generator
                        // under the mapped name, with whatever value the config returned.
                        jg.writeObjectField(name, directMappingPair.getRight());
                        continue;
                    }

                    // Nested values stay at the same actLevel here; the callees register this
                    // level and increase it when they go one level deeper.
                    if (attributeValue instanceof Collection) {
                        serializeObjectAsCollection(attributeValue, inputObject, parentURI, name, serializationConfig, w, jg, actLevel, maxLevel, filterExpressions, asReference);

                    } else if (attributeValue instanceof Map) {
                        // typeOfCollection is passed on so that children whose type matches the
                        // enclosing collection's type leave it out of their metadata.
                        serializeObjectAsMap((Map) attributeValue, typeOfCollection, inputObject, parentURI, name, serializationConfig, w, jg, actLevel, maxLevel, filterExpressions, asReference);

                    } else {
                        serializeObjectAsResourceObject(attributeValue, typeOfCollection, parentURI, name, serializationConfig, w, jg, maxLevel, actLevel, filterExpressions, asReference);

                    }
                }
            }
        }
    }

    /**
     * Writes one non-collection value. The unvisited root is written in place with "_meta" and
     * attributes. Any other object gets a named or anonymous object holding either a "ref" or its
     * "_meta" plus attributes one level deeper. With asRef set, only a "ref" is written and the
     * object is queued for its own "_dataSet" entry.
     */
    public void serializeObjectAsResourceObject(Object object, String typeOfParentCollection, URI parentURI, String name, SerializationConfig serializationConfig, ResourceWrapper w, JsonGenerator jg, Integer maxLevel, Integer actLevel, Map<FilterExpressionType, Object> filterExpressions, Boolean... asRef) throws IllegalArgumentException, IOException, URISyntaxException {
    		if(object instanceof Duration) {
    			log.debug("stop");
    		}
		// For FREE roots, output stops silently once the visited cap is reached.
		if(!checkMaxObjectSetSize()){
    		return;
    	}
        // The level is registered for the object returned by the config's special actions, not for
        // the original value.
        object= serializationConfig.applySpecialActions(object, null, name);
        registerLevel(object, actLevel);
        
        if(log.isDebugEnabled()) {
        	log.debug(actLevel + "> start serializing object " + object);
        }
        name=serializationConfig.nameMapping(object, null, name);
        // The mapped name doubles as the id hint; excluded ids cut off the whole object, including
        // its field name.
        String id = serializationConfig.getId(object, null,name, parentURI, name);

        if(excludedIds.get().contains(stripId(id))) {
        	return;
        }
        
        Resource singleRes
            = createResourceFromObject(object, parentURI, Optional.ofNullable(name), serializationConfig, w);
        
        // Leaves out the type when it equals the enclosing collection's element type, so items
        // don't repeat it.
        if(singleRes.getMeta().getType()!=null && singleRes.getMeta().getType().equals(typeOfParentCollection)){
            singleRes.getMeta().setType(null);
        }

        // The root is written in place, since the caller already opened its "_dataSet" object. A
        // Link root takes its self link from the link's href, and any other root falls back to
        // parentURI.
        if(object.equals(rootObject.get()) && !visited.get().contains(object)){

            if(singleRes.getData() instanceof Link){
                Link link = (Link) singleRes.getData();
                singleRes.getMeta().setSelf(Optional.ofNullable(link.getHref()).map(URI::toASCIIString).orElse(null));
            } else if(singleRes.getMeta().getSelf()==null&&parentURI!=null){
                singleRes.getMeta().setSelf(parentURI.toString());
            }
            if(log.isDebugEnabled()) {
            	log.debug(actLevel + "> writing meta field of object "+object+": " + singleRes.getMeta());
            }
            jg.writeObjectField(META,singleRes.getMeta());
        
            //TODO: Check if resource object is again written to jsonGen output stream
            visited.get().add(object);
            // An object with a registered Jackson serializer is written whole under its id;
            // otherwise the attributes are written with asRef true, so every nested object becomes
            // a reference that is queued for "_dataSet".
            if (hasCustomSerializer(object)) {
                if(log.isDebugEnabled()) {
                	log.debug(actLevel + "> writing object field " + id);
                }
                jg.writeObjectField(id, object);
            } else if (!(object instanceof Link) && !isOutofObjectSetScope(object)) {
                serializeObjectToLevel(maxLevel, actLevel, object, null, jg, parentURI,filterExpressions, serializationConfig, w, true);
            }

        } else {
            // A field is opened when there is a name; collection items arrive without a name and
            // become anonymous array elements.
            if (StringHelper.isNotEmpty(name)) {
                if(log.isDebugEnabled()) {
                	log.debug(actLevel + "> writing object field start " + name);
                }
                jg.writeObjectFieldStart(name);
            } else {
                if(log.isDebugEnabled()) {
                	log.debug(actLevel + "> writing object start");
                }
                jg.writeStartObject();
            }
            // An object already written in this request becomes only {"ref": id}.
            if (objectIsKnown(object)) {
                if(log.isDebugEnabled()) {
                	log.debug(actLevel + "> writing internal ref " + singleRes.getMeta().getId());
                }
                jg.writeObjectField(INTERNALREF, singleRes.getMeta().getId());
            } else {
                // Marked visited before recursion so a cycle back to this object ends in a "ref".
                visited.get().add(object);

                boolean asReference = false;
                if (asRef!=null && asRef.length>0) {
                    asReference = asRef[0];
                }
                // In reference mode, only the id is written, and the object is queued once.
                // containsKey keeps the first parent URI and does not reset an entry that was
                // already written.
                if (asReference) {
                    // write internal reference
                    if(log.isDebugEnabled()) {
                    	log.debug(actLevel + "> writing internal ref " + singleRes.getMeta().getId());
                    }
                    jg.writeObjectField(INTERNALREF, singleRes.getMeta().getId());
                    if(!objectSetMapTL.get().containsKey(object)) {
                    	objectSetMapTL.get().put(object, Pair.of(parentURI, false));

                    }
                } else if (objectIsReferencable(serializationConfig, object)) {
                	if(log.isDebugEnabled()) {
                		log.debug(actLevel + "> writing meta data " + singleRes.getMeta());
                	}
                    jg.writeObjectField(META, singleRes.getMeta());
                } else {
                    ResourceMeta internalRefMeta = singleRes.getMeta().copy();
                    internalRefMeta.setSelf(null);
                    if(log.isDebugEnabled()) {
                    	log.debug(actLevel + "> writing meta data " + internalRefMeta);
                    }
                    jg.writeObjectField(META, internalRefMeta);
                }

                //prevent infinte recursion
                if (!asReference) {

                    Optional<String> optEscapedId = Optional.ofNullable(id).map(iD -> {
                        try {
                            return URLEncoder.encode(iD, "UTF-8");
                        }catch(UnsupportedEncodingException ex) {
                            throw new IllegalStateException("cannot convert id to valid URI sub-path", ex);
                        }
                    });
                    Optional<URI> uri = serializationConfig.getUri(singleRes.getData(), null, Optional.of(parentURI), optEscapedId, w);
                    URI checkedParentURI = uri.orElse(new URI(parentURI.toString() + "/" + optEscapedId.orElse("")).normalize());

                    // The data behind a custom serializer is written by Jackson under a field
                    // named by its id.
                    if (hasCustomSerializer(singleRes.getData())) {
                        String resId = serializationConfig.getId(singleRes.getData(), null, name, parentURI, name);
                        if(log.isDebugEnabled()) {
                        	log.debug(actLevel + "> writing field " + resId);
                        }
                        jg.writeObjectField(resId, singleRes.getData());
                    } else if(singleRes.getData() instanceof BoundObjectInstance
                    		&&((BoundObjectInstance) singleRes.getData()).isProxy()){
                    	log.debug("proxy");
                    } else if (!(singleRes.getData() instanceof Link)) {
                        // Attributes are written one level deeper; with unlimited depth the level
                        // stays 0. asRef true makes nested objects references.
                        serializeObjectToLevel(maxLevel, maxLevel>-1? actLevel+1: 0, singleRes.getData(), singleRes.getMeta().getType(), jg, checkedParentURI, filterExpressions, serializationConfig, w, true);
                    }
                }
            }
            if(log.isDebugEnabled()) {
            	log.debug(actLevel + "> writing object end");
            }
            jg.writeEndObject();
        }
    }

	/**
	 * Keeps the smallest level at which an object was met; for example, seeing it at level 2 and
	 * then at level 1 stores 1, and seeing it at 1 and then at 2 keeps 1.
	 */
	public void registerLevel(Object object, Integer actLevel) {
		Integer level = objectToLevel.get().get(object);
        if(level==null) {
        	objectToLevel.get().put(object, actLevel);
        }else if(actLevel<level) {
        	objectToLevel.get().put(object, actLevel);
        }
	}

    /**
     * Writes a map as {"_meta": …, "map": {key: value…}} under its name, or as a "ref" when the
     * map was already visited.
     */
    public void serializeObjectAsMap(Map<?, ?> object, String typeOfParentCollection, Object ownerObject, URI parentURI, String name, SerializationConfig serializationConfig, ResourceWrapper w, JsonGenerator jg, Integer actLevel, Integer maxLevel, Map<FilterExpressionType, Object> filterExpressions, Boolean... asRef) throws IOException, IllegalArgumentException, URISyntaxException {

        // The level is registered before the size check, so it is recorded even when the cap
        // suppresses output.
        registerLevel(object, actLevel);

         if(!checkMaxObjectSetSize()){
    		return;
    	}

        String id = serializationConfig.getId(object, ownerObject, name, parentURI, name);

        // An excluded or empty map writes nothing, not even its field name.
        if(!excludedIds.get().contains(stripId(id)) && !object.keySet().isEmpty()){

            if (objectIsKnown(object)){


                CollectionResource resource = getCollectionResourceFromObject(object, ownerObject, parentURI, name, limit.get(), offset.get(), serializationConfig, w);

                if (resource != null) {
                    if (name!=null) {
                        jg.writeObjectFieldStart(name);
                    }

                    if(log.isDebugEnabled()) {
                    	log.debug(actLevel + "> writing internal ref " + resource.getMeta().getId());
                    }
                    jg.writeObjectField(INTERNALREF, resource.getMeta().getId());

                    if (name!=null) {
                        jg.writeEndObject();
                    }
                }
            } else{
                // Marked visited before its entries are walked, so a cycle back to this map
                // becomes a "ref".
                visited.get().add(object);
                Set<? extends Map.Entry<?, ?>> entries = object.entrySet();
                // The entry set serves only to build metadata and pagination links; the loop below
                // writes every entry regardless of limit and offset.
                CollectionResource resource = getCollectionResourceFromObject(entries, ownerObject, parentURI, name, limit.get(), offset.get(), serializationConfig, w);

                if (resource !=null){
                    // The collection type is read before the metadata type is replaced by the
                    // config's type for the map's values, and that earlier type is what is handed
                    // to nested values.
                    String typeOfCollection = resource.getMeta().getType();
                    if(!object.values().isEmpty()) {
                        resource.getMeta().setType(serializationConfig.getTypeOfCollection(ownerObject, name, object.values()));
                    }
                    if (name!=null) {
                        jg.writeObjectFieldStart(name);
                    }

                    boolean asReference = false;
                    if (asRef!=null && asRef.length>0) {
                        asReference = asRef[0];
                    }

                    if(objectIsReferencable (serializationConfig,  object)){

                        if (typeOfCollection.equals(typeOfParentCollection)) {
                            resource.getMeta().setType(null);
                        }

                        jg.writeObjectField(META, resource.getMeta());
                    } else {
                        // A non-referencable map gets only its total and type.
                        jg.writeObjectField(META, getLocalCollectionMetaFromMeta(resource.getMeta()));
                    }

                    // Entries are left out at the depth limit for referencable maps and for maps
                    // outside the root object set, but "_meta" is still written.
                    if (!(actLevel>=maxLevel && maxLevel!=-1 && objectIsReferencable (serializationConfig,  object)) && !isOutofObjectSetScope(object) ) {
                        jg.writeObjectFieldStart(MAP);

                        for (Map.Entry<?, ?> entry: entries) {

                            Object key = entry.getKey();
                            Object objectInMap = entry.getValue();

                            // Keys must be instances of a direct mapping type, because they become
                            // JSON field names through toString; any other key closes the
                            // generator and aborts.
                            if (!isSupportedMapKey(key)) {
                                jg.close();
                                throw new IllegalStateException("cannot serialize objects of type " + key.getClass().getSimpleName() + " as map key");
                            }

                            Pair<Boolean, Object> directMappingPair = checkIfDirectMappingType(objectInMap, "Map");
                            if (directMappingPair.getLeft()) {
                                if(log.isDebugEnabled()) {
                                	log.debug(actLevel + "> writing field " + key);
                                }
                                // Direct mapping values are written under the key's string form; a
                                // null returned by the config is written as JSON null.
                                if(directMappingPair.getRight() != null) {
                                    jg.writeObjectField(key.toString(), directMappingPair.getRight());
                                } else {
                                    jg.writeObjectField(key.toString(), null );
                                }

                                continue;
                            }

                            // Children are addressed under the parent URI plus the URL-encoded map
                            // id; with a null id they share the parent URI.
                            URI nextParentURI;
                            if(id==null){
                                nextParentURI=parentURI;
                            }else{
                                nextParentURI=new URI(parentURI.toString()+"/"+URLEncoder.encode(id, "UTF-8"));
                            }

                            // Nested collections, maps and objects are written one level deeper
                            // under the key's string; a null value is written as JSON null.
                            if (objectInMap instanceof Collection) {
                                serializeObjectAsCollection(objectInMap, ownerObject, nextParentURI, key.toString(), serializationConfig, w, jg, actLevel+1, maxLevel, filterExpressions, asReference);
                            } else if (objectInMap instanceof Map) {
                                serializeObjectAsMap((Map)objectInMap, typeOfCollection, ownerObject, nextParentURI,  key.toString(), serializationConfig, w, jg, actLevel+1, maxLevel, filterExpressions, asReference);
                            } else {
                                if (objectInMap == null){
                                    jg.writeObjectField(key.toString(), null);
                                } else {

                                    serializeObjectAsResourceObject(objectInMap, typeOfCollection, nextParentURI, key.toString(), serializationConfig, w, jg, maxLevel, actLevel+1, filterExpressions, asReference);
                                }
                            }
                        }
                        jg.writeEndObject();
                    }
                    if (name!=null) {
                        jg.writeEndObject();
                    }
                }
            }
        }
    }

    /**
     * Writes a collection under its name as {"_meta": …, "items": […]}, or as a "ref" when it was
     * already visited; only the paginated slice of items is written.
     */
    public void serializeObjectAsCollection(Object object, Object ownerObject, URI parentURI, String name, SerializationConfig serializationConfig, ResourceWrapper w, JsonGenerator jg, Integer actLevel, Integer maxLevel, Map<FilterExpressionType, Object> filterExpressions, Boolean... asRef) throws IllegalArgumentException, IOException, URISyntaxException {
        registerLevel(object, actLevel);
    	if(!checkMaxObjectSetSize()){
    		return;
    	}
        if(log.isDebugEnabled()) {
        	log.debug(actLevel + "> processing collection " + name);
        }
    	String id = serializationConfig.getId(object, ownerObject, name, parentURI, name);


        // An excluded collection produces no output, including its field name.
        if (!excludedIds.get().contains(stripId(id))) {
            if (objectIsKnown(object)) {
                CollectionResource resource
                    = getCollectionResourceFromObject(object, ownerObject, parentURI, name, limit.get(), offset.get(), serializationConfig, w);
                if (resource != null) {
                    if (name != null) {
                        jg.writeObjectFieldStart(name);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug(actLevel + "> writing internal ref " + resource.getMeta().getId());
                    }
                    jg.writeObjectField(INTERNALREF, resource.getMeta().getId());
                    if (name!=null) {
                        jg.writeEndObject();
                    }
                }
            } else {
                CollectionResource resource
                    = getCollectionResourceFromObject(object, ownerObject, parentURI, name, limit.get(), offset.get(), serializationConfig, w);

                if (resource == null) {
                    return;
                }

                String typeOfCollection = resource.getMeta().getType();
                if (name!=null) {
                    jg.writeObjectFieldStart(name);
                }

                boolean asReference = false;
                if (asRef!=null && asRef.length>0) {
                    asReference = asRef[0];
                }

                // Only referencable collections are marked visited, so a non-referencable
                // collection is written in full every time it is met.
                if(objectIsReferencable (serializationConfig,  object)){
                    visited.get().add(object);
                    jg.writeObjectField(META, resource.getMeta());
                } else {
                    jg.writeObjectField(META, getLocalCollectionMetaFromMeta(resource.getMeta()));
                }
                // With expand 0 the "items" array is left out entirely.
                if (maxLevel != 0) {

                    jg.writeArrayFieldStart(COLLECTION);

                    // The items' parent URI comes from the metadata's self link, which must be a
                    // valid URI string here.
                    URI parentURIinCollection = new URI(resource.getMeta().getSelf());
                    // At the depth limit (for referencable collections) or outside the root object
                    // set, "items" is written as an empty array.
                    if (actLevel>=maxLevel && maxLevel!=-1 && objectIsReferencable (serializationConfig,  object)||  isOutofObjectSetScope(object)) {
                        //do nothing
                    } else {
					// Iterates the paginated slice; null elements are skipped and direct mapping
					// elements are written as plain array values.
					for (Object objectInCollection: resource.getItems()) {
						if (objectInCollection != null) {
							Class classOfObjectInCollection = objectInCollection.getClass();
							Pair<Boolean, Object> directMappingPair = checkIfDirectMappingType(objectInCollection, "Collection");
							if (directMappingPair.getLeft()) {
								jg.writeObject(directMappingPair.getRight());
							} else {
								// Item ids become URL-encoded path segments for nested collections
								// and maps, so the config must return a non-null id for them.
								String idOfObjectInCollection = serializationConfig.getId(objectInCollection, ownerObject, name, parentURIinCollection, null);

								if (objectInCollection instanceof Collection) {
									serializeObjectAsCollection(objectInCollection, ownerObject,
											new URI(parentURIinCollection.toString() + "/" +
													URLEncoder.encode(idOfObjectInCollection, "UTF-8")),
											idOfObjectInCollection, serializationConfig, w, jg, actLevel + 1, maxLevel, filterExpressions, asReference);
								} else if (objectInCollection instanceof Map) {
									serializeObjectAsMap((Map<?, ?>) objectInCollection, typeOfCollection, ownerObject,
											new URI(parentURIinCollection.toString() + "/" +
													URLEncoder.encode(idOfObjectInCollection, "UTF-8")), null, serializationConfig, w, jg, actLevel + 1, maxLevel, filterExpressions, asReference);
								} else {
									// Plain objects are written as anonymous array elements at the
									// collection's own level, under the collection's URI.
									serializeObjectAsResourceObject(objectInCollection, typeOfCollection, parentURIinCollection, null, serializationConfig, w, jg, maxLevel, actLevel, filterExpressions, asReference);
								}
							}
						}
					}
                }
                    jg.writeEndArray();
                }
                if (name!=null) {
                    jg.writeEndObject();
                }
            }
        }
    }

    /**
     * Collections and maps produce a paginated CollectionResource, and any other value produces a
     * Resource with its metadata.
     */
    public Object getResourceTypeFromObject(Object o, Object ownerObject, URI parentURI, String name, int limit, int offset, SerializationConfig serializationConfig, ResourceWrapper w) throws URISyntaxException {
        Object res;
        if (o instanceof Collection) {
            res = getCollectionResourceFromObject(o, ownerObject, parentURI, name, limit, offset, serializationConfig, w);

        } else if (o instanceof Map) {
            res = getCollectionResourceFromObject(o, ownerObject, parentURI, name, limit, offset, serializationConfig, w);

        } else {
            res = createResourceFromObject(o, parentURI, Optional.ofNullable(name),serializationConfig, w);
        }
        return res;
    }


    /**
     * Builds the paginated collection resource for a collection, map or entry set; the resulting
     * metadata id always comes from the config.
     */
    private CollectionResource getCollectionResourceFromObject(Object o, Object ownerObject, URI parentURI, String name, int limit, int offset, SerializationConfig serializationConfig, ResourceWrapper w) throws URISyntaxException {
        Optional<URI> optUri = serializationConfig.getUri(o, ownerObject, Optional.ofNullable(parentURI), Optional.ofNullable(name), w);
        URI uri = optUri.orElse(null);
        String id = serializationConfig.getId(o, ownerObject,name, parentURI, name);
        // For the root, the request path takes the place of the config's URI, so self and paging
        // links point at the request.
        if(o.equals(rootObject.get())){
        	uri=parentURI;
        }



        // A cached resource for this URI is paginated directly and the collection is not read.
        Optional<Object> cachedResource = getCachedObjectIfPossible(uri);



        // A negative limit means no limit.
        if(limit<0)
            limit=STD_LIMIT;

        // Sizing uses the collection itself, or a map's key set.
        Collection col = new ArrayList();

        if (o instanceof Collection) {
            col = (Collection) o;
        } else if (o instanceof Map) {
            col = ((Map)o).keySet();
        }

        // limit is clamped to the size. An offset past the end becomes size − limit − 1: with 10
        // elements, limit 3 and offset 12, that is 6. With 5 elements, limit 10 and offset 8,
        // limit becomes 5 and the offset −1, which getSubCollection treats as 0.
        if(limit > col.size()){
            limit = col.size();
        }

        if(offset > col.size()) {
            offset = col.size() - limit - 1;
        }

        CollectionResource resource;
        if (cachedResource.isPresent()) {
            resource = getSubCollection((CollectionResource)cachedResource.get(), limit, offset);
        } else {
            // A map contributes its values; an element is kept only when the config's direct
            // mapping instructions return a non-null value for it, so the config can drop
            // elements.
            if(o instanceof Map) {
                o=((Map) o).values();
            }
             List<Object> collection = new ArrayList<>();
            for(Object object:(Collection) o) {
                Pair<Boolean, Object> pair = serializationConfig.additionalDirectMappingInstructions(object, "Collection");
                if(pair.getRight() != null) {
                    collection.add(object);
                }
            }
            resource = getSubCollection(createCollectionResourceFromCollection(ownerObject, name, collection, uri, w), limit, offset);
        }


        resource.getMeta().setId(id);

        return resource;
    }

    /**
     * Slices the full item list and copies its metadata, adding "prev" and "next" links built from
     * the self link with offset and limit query parameters.
     */
    private CollectionResource getSubCollection(CollectionResource resource,  Integer limit, Integer offset){

        int nbrOfItemsInFullCollection = resource.getItems().size();
        int prevLimit= limit;
        List<Object> newItemList = new ArrayList<>();

        int startIndex=0;


        // An offset of 0 or less, or one at or past the end, starts at index 0.
        if(offset >0 && offset < nbrOfItemsInFullCollection){
            startIndex=offset;
        }
        int endIndex;
        // endIndex is inclusive. With 10 items, offset 4 and limit 3, start is 4 and end is 6, so
        // items 4, 5 and 6 are kept.
        if( limit+startIndex >= nbrOfItemsInFullCollection){
            endIndex=nbrOfItemsInFullCollection-1;
        } else {
            endIndex=limit+startIndex-1;
        }

        // A negative limit is recorded as 0 in the metadata only; the slice bounds were already
        // computed.
        if(limit<0)
            limit=0;

        if (nbrOfItemsInFullCollection > 0) {
            for (int i = startIndex; i <= endIndex; i++) {
                newItemList.add(resource.getItems().get(i));
            }
        }
        CollectionResource returnResource = new CollectionResource();
        returnResource.getMeta().setId(resource.getMeta().getId());
        returnResource.getMeta().setLimit(limit);
        // The recorded offset is the actual start index, which differs from the requested one when
        // that was out of range.
        returnResource.getMeta().setOffset(startIndex);
        returnResource.getMeta().setTotal(resource.getMeta().getTotal());
        returnResource.getMeta().setTimestamp(resource.getMeta().getTimestamp());
        returnResource.getMeta().setType(resource.getMeta().getType());
        String self = resource.getMeta().getSelf();
        returnResource.getMeta().setSelf(self);
        returnResource.setItems(newItemList);

        // prevStart is start minus limit, never below 0: start 4 with limit 3 gives
        // "?offset=1&limit=3" appended to the self link.
        if(startIndex>0){
            int prevStart;
            if (startIndex-(int)limit>=0){
                prevStart=startIndex-(int)limit;
            } else{
                prevStart=0;
            }

            String paginationExt = "?"+ProcessingOptionType.OFFSET.getName()+"="+prevStart+"&"+ProcessingOptionType.LIMIT.getName()+"="+ Integer.min(prevLimit, STD_LIMIT);
            // Links already present are copied into a new list before the new one is added.
            List<Link> linksList =Optional.of(returnResource.getMeta().getLinks())
                    .filter(l->!l.isEmpty())
                    .map(ArrayList::new).orElse(new ArrayList<>());

            Link prev =Link.forHref(
                    resource.getMeta().getSelf()
                            +paginationExt,"prev");
            linksList.add(prev);
            returnResource.getMeta().setLinks(linksList);
        }

        // A "next" link appears only when items remain after endIndex. With 10 items and end 6,
        // limit 3 gives 6+3 ≤ 10, so "?offset=7&limit=3". When end+limit goes past the size, the
        // limit becomes size − end.
        if(endIndex<nbrOfItemsInFullCollection-1){
            int nextStart;
            nextStart=endIndex+1;
            int nextLimit;
            if(endIndex+(int)limit<=nbrOfItemsInFullCollection){
                nextLimit = (int)limit;
            } else{
                nextLimit = nbrOfItemsInFullCollection - endIndex;
            }

            String paginationExt = "?"+ProcessingOptionType.OFFSET.getName()+"="+nextStart+"&"+ProcessingOptionType.LIMIT.getName()+"="+nextLimit;

            Link next =Link.forHref(
                    resource.getMeta().getSelf()
                            +paginationExt,"next");
            List<Link> linksList =Optional.of(returnResource.getMeta().getLinks())
                    .filter(l->!l.isEmpty())
                    .map(ArrayList::new).orElse(new ArrayList<>());
            linksList.add(next);
            returnResource.getMeta().setLinks(linksList);

        }
        return returnResource;
    }

    /**
     * The lookup also accepts a null URI, since the cache is a HashMap.
     */
    private Optional<Object> getCachedObjectIfPossible(URI uri){
        Optional returnOpt = Optional.ofNullable(cacheMap.get(uri));
        return returnOpt;
    }


    /**
     * Items are sorted with the comparator the thread's config gives for an empty key. Metadata
     * comes from the config, and the new resource's own timestamp is copied onto it.
     */
    private CollectionResource createCollectionResourceFromCollection(Object ownerObject, String fieldName,Collection<?> collection, URI uri, ResourceWrapper w) {
        List<?> itemList = collection.stream()
                .sorted(serializationConfig.get().getComparator("")) //TODO replace by dynamic
                .collect(Collectors.toList());
        if(itemList.isEmpty()) {
        	log.debug("stop");
        }
        CollectionResource resource = new CollectionResource();
        Instant timeStamp=resource.getMeta().getTimestamp();
        CollectionResourceMeta meta = serializationConfig.get().getCollectionMeta(ownerObject, fieldName, collection, uri, w);
        meta.setTimestamp(timeStamp);
        resource.setItems(itemList);
        resource.setMeta(meta);
        return resource;
    }

    /**
     * The root is passed to the config as context; rootObject must already be set, because
     * Optional.of rejects null.
     */
    private Resource createResourceFromObject(Object o, URI parentURI, Optional<String> name, SerializationConfig serializationConfig, ResourceWrapper w) throws URISyntaxException {
        Resource resource = new Resource();
        resource.setData(o);
        Optional<Object> rootOpt = Optional.of(rootObject.get());

        resource.setMeta(serializationConfig.getObjectMeta(o, null, parentURI, name, rootOpt, w));

        return resource;
    }

    /**
     * Classes from the dictionary model are described by a fixed set of keys, and other objects by
     * their attribute descriptors. The config's filterAttributeValues has the last word in both
     * cases and is also called for a null object.
     */
    public Map<String,Object> getAttributeValuesMap(Object object, Map<FilterExpressionType, Object> filterExpressions)
    		throws IllegalArgumentException {
        Map<String, Object> attributeValuesMap = new HashMap<String, Object>();
        if (object != null) {
        	if ( object instanceof org.bradetia.jdict.Class) {
        		attributeValuesMap = getAttributesForJdictClasses((org.bradetia.jdict.Class)object,filterExpressions);
        	}else {
        		attributeValuesMap = getAttributesValuesForObject(object,filterExpressions);
        	}
        }
        attributeValuesMap = serializationConfig.get().filterAttributeValues(object, attributeValuesMap);
        return attributeValuesMap;
    }



    /**
     * Collects declared fields of the type, its superclasses and interfaces into the given list,
     * removing fields annotated JacksonIgnore and then static fields; the ignore pass rescans the
     * whole list on each recursion step.
     */
    private List<Field> getAttributes(List<Field> fields, Class<?> type){
        fields.addAll(Arrays.asList(type.getDeclaredFields()));
        List<Field> removeFields = new ArrayList<>();
        for(Field field: fields){
            List<Annotation> annotations = Arrays.asList(field.getDeclaredAnnotations());
            for(Annotation annotation: annotations){
                if(annotation.annotationType().equals(JacksonIgnore.class)){
                    removeFields.add(field);
                }
            }
        }
        fields.removeAll(removeFields);
        if(type.getSuperclass() != null) {
            getAttributes(fields, type.getSuperclass());
        }
        Class<?>[] interfaces = type.getInterfaces();
        if (ArraysHelper.isNotEmpty(interfaces)) {
            for(Class<?> aInterface : interfaces){
                getAttributes(fields, aInterface);
            }
        }

        removeFields = fields.stream().filter(f->Modifier.isStatic(f.getModifiers())).collect(Collectors.toList());
        fields.removeAll(removeFields);

        return fields;
    }

    /**
     * Reads attribute values through the descriptors' read methods and keeps only non-null
     * results.
     */
    private Map<String, Object> getAttributesValuesForObject(Object object,
    		Map<FilterExpressionType, Object> filterExpressions) {
        Map<String, Object> fieldMap = new HashMap<>();

        Map<String, AttributeDescriptor> attributeDescrMap;
        try {
            attributeDescrMap = serializationConfig.get().getAttributeDescriptorMap(object, filterExpressions);
        } catch (IntrospectionException ex) {
            throw new IllegalStateException("cannot retrieve attribute information for " + object.getClass().getName(), ex);
        }
        //clear for transient attributes
        Map<String, AttributeDescriptor> preFilteredAttributeDescrMap = new HashMap<>();
        for (String key : attributeDescrMap.keySet()) {
        	AttributeDescriptor descr=attributeDescrMap.get(key);
        	// An attribute is dropped when its read method carries java.beans.Transient or
        	// TransientAttribute, or when its descriptor reports it transient for this object.
        	Annotation[] annotations = descr.getReadMethod().getDeclaredAnnotations();
    		boolean isTransient = Arrays.stream(annotations).anyMatch(annotation ->
    			annotation instanceof Transient || annotation instanceof TransientAttribute);

        	if(!isTransient && !descr.isTransient(object)) {
        		preFilteredAttributeDescrMap.put(key, descr);
        	}
        }
        attributeDescrMap = preFilteredAttributeDescrMap;
        
        Map<String, AttributeDescriptor> filteredAttributeDescrMap = new HashMap<>();
        //drop non-writable attributes if READWRITE_ONLY is set
        if(filterExpressions != null) {

            for (String key : attributeDescrMap.keySet()) {
                AttributeDescriptor descr = attributeDescrMap.get(key);
                // With READWRITE_ONLY set to true, only writable attributes are kept; a missing or
                // false entry keeps them all.
                if ((! (filterExpressions.getOrDefault(FilterExpressionType.READWRITE_ONLY,false).equals(true))) || descr.isWritable()) {
                    filteredAttributeDescrMap.put(key, descr);
                }
            }
        }else {
        	filteredAttributeDescrMap = attributeDescrMap;
        }

        for (String key : filteredAttributeDescrMap.keySet()) {

            AttributeDescriptor descr = attributeDescrMap.get(key);
            try {
                Object value = null;
                Method readMethod = descr.getReadMethod();
                if (readMethod != null) {
                    try {
                        value = descr.getReadMethod().invoke(object);
                    } catch (IllegalArgumentException ex) {
                        if (log.isDebugEnabled()) {
                            log.debug("read method for " + descr.getName() + " failed ", ex);
                        }
                        throw ex;
                    } catch (InvocationTargetException ex) {
                        // A getter failing with UnsupportedOperationException or
                        // ToolBoxNoMethodException leaves the attribute out without an error log.
                        if (ex.getCause() instanceof UnsupportedOperationException) {
                            if (log.isDebugEnabled()) {
                                log.debug("read method for " + descr.getName() + " is not supported by the implementation " + object.getClass().getName());
                            }
                        } else if (ex.getCause() instanceof ToolBoxNoMethodException) {
                            if (log.isDebugEnabled()) {
                                log.debug("read method for " + descr.getName() + " is not implemented in any toolbox");
                            }
                        } else {
                            throw ex;
                        }
                    }
                }
                if (value != null) {
                    fieldMap.put(key, value);
                }
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                log.error("when trying to invoke method " + descr.getReadMethod() + " on " + object, ex);
            }
        }
        return fieldMap;
    }

    /**
     * Describes a dictionary class by name, supertype, properties, enum values, documentation and
     * interfaces. "properties" is added only when fields exist and "interfaces" only when
     * non-null, while the other keys may hold null and are later dropped by
     * serializeObjectToLevel.
     */
    private Map<String, Object> getAttributesForJdictClasses(org.bradetia.jdict.Class clazz,
    		Map<FilterExpressionType, Object> filterExpressions) {
    Map<String, Object> fieldMap = new HashMap<>();
    fieldMap.put("name", clazz.getSimpleName());
    fieldMap.put("superType", clazz.getSuperclass());
        if(clazz.getFields()!=null && clazz.getFields().length>0)
            fieldMap.put("properties", Arrays.asList(clazz.getFields()));
    fieldMap.put("enumValues",clazz.getEnumValues());
    fieldMap.put("documentation",clazz.getDocumentation());
        Optional.ofNullable(clazz.getInterfaces())
                    .map(Arrays::asList)
                    .ifPresent(ifs->fieldMap.put("interfaces", ifs));
    return fieldMap;
    }

    /**
     * Returns (false, o) unless the value's class relates to a direct mapping type in either
     * direction, in which case the config decides. A null value is treated as Object, and Object
     * is assignable from every type, so null always goes to the config whenever any direct mapping
     * type is configured.
     */
    private Pair<Boolean, Object> checkIfDirectMappingType( Object o, String context)  {


        Class clazz = (Class) Optional.ofNullable(o)
                .map(Object::getClass).orElse(Object.class);
        Pair ret = Pair.of(false, o);

        for (Class dirMapClass: serializationConfig.get().getDirectMappingTypes()) {

            if (dirMapClass.isAssignableFrom(clazz) || clazz.isAssignableFrom(dirMapClass)) {
                ret = serializationConfig.get().additionalDirectMappingInstructions(o, context);
            }
        }
        return ret;
    }

    /**
     * Matches when the class is a subtype or a supertype of a class with a registered serializer.
     */
    private boolean hasCustomSerializer(Object o) {
        Class clazz = o.getClass();
        boolean ret = false;
		for (Class customSerializerClass : serializationConfig.get().getClassesWithDefinedSerializer()) {
            if (customSerializerClass.isAssignableFrom(clazz) || customSerializerClass.equals(clazz) || clazz.isAssignableFrom(customSerializerClass)) {
                ret = true;
            }
        }
        return ret;
    }

    private boolean objectIsKnown(Object o) {
        boolean known = false;
        if (visited.get().contains(o)) {
            known = true;
        }
        return known;
    }

    /**
     * The root is always referencable; for other objects the config decides per object.
     */
    private boolean objectIsReferencable(SerializationConfig serializationConfig, Object o) {
        boolean referencable;
        if (o.equals(rootObject.get())) {
            referencable = true;
        } else {
            referencable = serializationConfig.isReferencable(o);//TODO referencable from class not obj
        }
        return referencable;
    }

    /**
     * Local metadata keeps only total and type, without id, self link or links, for collections
     * that have no URI of their own.
     */
    private CollectionResourceMeta getLocalCollectionMetaFromMeta(CollectionResourceMeta meta) {
        CollectionResourceMeta retMeta = new CollectionResourceMeta();
        retMeta.setTotal(meta.getTotal());
        retMeta.setType(meta.getType());
        return retMeta;
    }


    /**
     * Ids are compared by the part before the first "~~", for example "abc~~2" gives "abc"; a null
     * id throws NullPointerException.
     */
    private String stripId(String id) {
		String retId = Objects.requireNonNull(id);
		if (id.contains("~~")) {
			retId = id.split("~~")[0];
		}
		return retId;
    }

    /**
     * A key is supported only when it is an instance of some direct mapping type.
     */
    private boolean isSupportedMapKey(Object key) {

        boolean ok = false;
        for (Class clazz: serializationConfig.get().getDirectMappingTypes()) {
            if (clazz.isInstance(key)) {
                ok = true;
            }
        }
        return ok;
    }

  
    /**
     * Sets the config for the calling thread only.
     */
    public void setSerializationConfig(SerializationConfig serializationConfig) {
		this.serializationConfig.set(Objects.requireNonNull(serializationConfig, "non-null SerializationConfig required"));
	}
    
    /**
     * A bound instance is out of scope when the root's object set's key set lacks it; any failure
     * to reach that key set, such as a root that is no bound instance, counts as in scope.
     */
    private boolean outOfScope(Object object) {
    	boolean outOfScope = false;
    	if(object instanceof BoundObjectInstance) {
    		try {
        		outOfScope=!((BoundObjectInstance)rootObject.get()).getObjectSet().getKeySet().contains(object);
    		}catch(Exception e) {
    			
    		}
    	}
		return outOfScope;
	}

	/**
	 * The cap applies only to FREE roots; object-set roots are bounded by their set instead.
	 */
	private boolean checkMaxObjectSetSize() {
    	
    	if(rootType.get()==RootObjectType.FREE) {
    		return visited.get().size()<nbrOfMaxObject;
    	}
    	return true;
    }
    
    /**
     * Only object-set roots restrict output: an EarlyBoundObject outside the root set's content is
     * out of scope. Built-in types are checked first, so they always stay in scope, as do all
     * other values.
     */
    private boolean isOutofObjectSetScope(Object object) {
    	
    	RootObjectType type = rootType.get();
    	
        if (type != RootObjectType.OBJECTSET_OR_OBJECTSET_ROOT) {
            return false;
    	}
        if(object instanceof BuiltinType) {
        	return false;
        }
        
        if(object instanceof EarlyBoundObject) {
            ObjectSet rs = rootOs.get();
            boolean isClustered = rs.getContent().contains((EarlyBoundObject) object);
            return !isClustered;
        }
        return false;
    }
}
