package org.bradetia.rest.base.resource;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.util.StringHelper;

/**
 *
 * @brief wrapper to use various serialization options for an object.
 *
 */
public class ResourceWrapper {

    private static final Logger log = Logger.getLogger(ResourceWrapper.class);

    /**
     * the wrapper mode
     */
    public static enum MODE {
        /**
         * for server side processing
         */
        SERVER,
        /**
         * for client side processing
         */
        CLIENT
    }

    /**
     * Service is null for the deprecated and client constructors. Context, queryParams and
     * filterExpressions stay null until set.
     */
    private final AbstractService service;
    private final Object wrappedObject;
    private final SerializationConfig serializationConfig;
    private final Set<Object> inverseRelatedObjects;
    private final String source;
    private UriInfo context;
    private URI requestURI;
    private MultivaluedMap<String, String> queryParams;
    private Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions;
    private Map<ResourceSerializer.ProcessingOptionType, String> specialInstructions;
    private MODE mode;
    private boolean forceIgnoreObjectSet;
    private Map<String, Object> additionalMetaInfo;

    /**
     * Initializes a new instance of ResourceWrapper
     *
     * @param o the object to wrap
     * @deprecated use
     * {@link #ResourceWrapper(org.bradetia.rest.service.AbstractService, java.lang.Object, org.bradetia.rest.base.mapping.serialization.SerializationConfig, java.lang.String)}
     * instead
     */
    @Deprecated
    public ResourceWrapper(Object o) {
        // Delegates with no config and no source, so the default config, "<undefined source>", no
        // service and SERVER mode apply.
        this(o, null, null);
    }

    /**
     * Initializes a new instance of ResourceWrapper
     *
     * @param o the object to wrap
     * @param serializationConfig the config for custom serialization
     * @param source calling class
     * @deprecated use
     * {@link #ResourceWrapper(org.bradetia.rest.service.AbstractService, java.lang.Object, org.bradetia.rest.base.mapping.serialization.SerializationConfig, java.lang.String)}
     * instead
     */
    @Deprecated
    public ResourceWrapper(Object o, SerializationConfig serializationConfig, String source) {
        this(null, o, serializationConfig, source, MODE.SERVER);
    }

    /**
     *
     * @param service the calling service
     * @param o the object to wrap
     * @param serializationConfig the config for custom serialization
     * @param source calling class
     */
    public ResourceWrapper(AbstractService service, Object o, SerializationConfig serializationConfig, String source) {
        this(service, o, serializationConfig, source, MODE.SERVER);

    }

    /**
     *
     * @param clientRequestURI the request URI of the client
     * @param o the object to wrap
     * @param serializationConfig the config for custom serialization
     * @param source calling class
     */
    public ResourceWrapper(URI clientRequestURI, Object o, SerializationConfig serializationConfig, String source) {
        // Client mode has no service. The request URI can only be set after this(...), which must
        // come first.
        this(null, o, serializationConfig, source, MODE.CLIENT);
        setRequestURI(clientRequestURI);
    }

    /**
     * Initializes a new instance of ResourceWrapper
     *
     * @param o the object to wrap
     * @param serializationConfig the config for custom serialization
     * @param source calling class
     * @param mode the wrapper processing mode
     * @deprecated use {@link #ResourceWrapper(org.bradetia.rest.service.AbstractService, java.lang.Object, org.bradetia.rest.base.mapping.serialization.SerializationConfig, java.lang.String, MODE)} instead.
     */
    @Deprecated
    public ResourceWrapper(Object o, SerializationConfig serializationConfig, String source, MODE mode) {
        this(null, o, serializationConfig, source, mode);
    }

    /**
     * Initializes a new instance of ResourceWrapper
     *
     * @param service the calling service
     * @param o the object to wrap
     * @param serializationConfig the config for custom serialization, a default config if null
     * @param source calling class
     * @param mode the wrapper processing mode, SERVER if null
     */
    public ResourceWrapper(AbstractService service, Object o, SerializationConfig serializationConfig, String source, MODE mode) {
        this.service = service;
        // A null config becomes a DefaultSerializationConfig, so getSerializationConfig never
        // returns null.
        this.serializationConfig = serializationConfig == null ? new DefaultSerializationConfig() : serializationConfig;
        // Final and never replaced; callers add to it through getInverseRelatedObjects.
        this.inverseRelatedObjects = new HashSet<>();
        this.specialInstructions = new HashMap<>();
        this.wrappedObject = o;
        this.context = null;
        this.requestURI = null;
        // A null or empty source becomes "<undefined source>".
        this.source = StringHelper.isNullOrEmpty(source) ? "<undefined source>" : source;
        this.mode = mode == null ? MODE.SERVER : mode;

        // emptyMap is immutable, so putting into the map from getAdditionalMetaInfo throws
        // UnsupportedOperationException until setAdditionalMetaInfo installs a mutable map.
        this.additionalMetaInfo = Collections.emptyMap();

    }

    /**
     *
     * @return the calling service
     */
    public AbstractService getService() {
        return service;
    }

    /**
     *
     * @return the wrapped object to serialize
     */
    public Object getRootObject() {
        return wrappedObject;
    }

    /**
     *
     * @return UriInfo (JAX-RS) the context of the request
     */
    public UriInfo getContext() {
        return context;
    }

    /**
     *
     * @return the queryParams
     */
    public MultivaluedMap<String, String> getQueryParams() {
        return queryParams;
    }

    /**
     *
     * @return the registered sub filters
     */
    public Map<ResourceSerializer.FilterExpressionType, Object> getFilterExpressions() {
        return filterExpressions;
    }

    /**
     *
     * @return the custom serialization configuration
     */
    public SerializationConfig getSerializationConfig() {
        return serializationConfig;
    }

    /**
     *
     * @return the set of inverse related objects
     */
    public Set<Object> getInverseRelatedObjects() {
        return inverseRelatedObjects;
    }

    /**
     *
     * @return the uri of the request
     */
    public URI getRequestURI() {
        return requestURI;
    }

    /**
     *
     * @return the custom 'developer' instructions for processing rendering.
     */
    public Map<ResourceSerializer.ProcessingOptionType, String> getSpecialInstructions() {
        // Returns the live map, so caller changes apply to this wrapper. setSpecialInstructions
        // replaces it and may leave it null.
        return specialInstructions;
    }

    /**
     *
     * @return the wrapper processing mode
     */
    public MODE getMode() {
        return mode;
    }

    /**
     *
     * @return source (the calling class)
     */
    public String getSource() {
        return source;
    }

    /**
     * Sets the request context and takes over its query parameters if it is not null.
     *
     * @param context the context to set
     */
    public void setContext(UriInfo context) {
        // A null context keeps the previous query parameters. A non-null one overwrites parameters
        // given through setQueryParams, so call setQueryParams afterwards to keep them.
        this.context = context;
        if (context != null) {
            this.queryParams = context.getQueryParameters();
        }
    }

    /**
     *
     * @param filterExpressions the filterExpressions to set
     */
    public void setFilterExpressions(Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions) {
        this.filterExpressions = filterExpressions;
    }

    /**
     *
     * @param requestURI the requestURI to set
     */
    public final void setRequestURI(URI requestURI) {
        // Final because a constructor calls it; an override would run before a subclass is fully
        // built.
        this.requestURI = requestURI;
    }

    /**
     *
     * @param queryParams the queryParams to set
     */
    public void setQueryParams(MultivaluedMap<String, String> queryParams) {
        this.queryParams = queryParams;
    }

    /**
     *
     * @param specialInstructions the specialInstructions to set
     */
    public void setSpecialInstructions(Map<ResourceSerializer.ProcessingOptionType, String> specialInstructions) {
        this.specialInstructions = specialInstructions;
    }

    /**
     *
     * @return additional meta information to be supplied as hateoas meta info
     */
    public Map<String, Object> getAdditionalMetaInfo() {
        return additionalMetaInfo;
    }

    /**
     * Sets additional meta information to be supplied as hateoas meta info.
     *
     * @param additionalMetaInfo the additional meta information
     */
    public void setAdditionalMetaInfo(Map<String, Object> additionalMetaInfo) {
        this.additionalMetaInfo = additionalMetaInfo;
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public String toString() {
        return "ResourceWrapper{" + "object=" + wrappedObject + ", requestURI=" + requestURI + '}';
    }

    /**
     * retrieves a ResourceWrapper encapsulating the object represented by the
     * uri.
     *
     * @param parentObject the object where to get the subcontent from
     * @param info the request info
     * @param parentURI the object URI (for creating subcontent uri)
     * @param subResourceURL the relative url of the target
     * @param lastDefinedURLAttribute the deepest url of parentURI pattern
     * defined in annotation
     * @param optSerializationConfig optional serialization option
     * @param source the caller
     * @return ResourceWrapper encapsulating the target object, null if no
     * target object was found
     * @throws IllegalArgumentException
     * @throws IOException
     * @throws URISyntaxException
     */
    public static ResourceWrapper getResourceWrapperForSubContent(Object parentObject, UriInfo info, URI parentURI, String subResourceURL, String lastDefinedURLAttribute, Optional<SerializationConfig> optSerializationConfig, String source) throws IllegalArgumentException, IOException, URISyntaxException {
        // One map gathers filter expressions from every step of the walk and is handed to the
        // returned wrapper.
        Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions = new HashMap<>();
        Object result;
        SerializationConfig serializationConf;
        if (optSerializationConfig.isPresent()) {
            serializationConf = optSerializationConfig.get();
        } else {
            serializationConf = new DefaultSerializationConfig();
        }
        result = null;
        // Each segment is one step: "a/b" looks up a in parentObject, then b in that result. A
        // leading slash yields an empty first segment, which is looked up like any other.
        List<String> subResIdList = Arrays.asList(subResourceURL.split("/"));

        for (String subResId : subResIdList) {
            // Reset on each step, so a step with no match yields null and the walk continues from
            // a null parent.
            result = null;
            // Encoded the same way as the item ids below: "my item" becomes "my+item", then
            // "my%20item".
            String encSubResId = URLEncoder.encode(subResId, "UTF-8").replace("+", "%20");
            // For a Map only the values are searched; keys are never compared.
            if (parentObject instanceof Collection || parentObject instanceof Map) {
                Collection col;
                if (parentObject instanceof Collection) {
                    col = (Collection) parentObject;
                } else {
                    col = ((Map) parentObject).values();
                }
                for (Object collectionItem : col) {
                    // An item matches either through an attribute named by the segment or, failing
                    // that, through its id from the config.
                    Object intermResult = findObjectInObject(collectionItem, subResId, parentURI, filterExpressions, optSerializationConfig);
                    if (intermResult == null) {
                        String id = URLEncoder.encode(serializationConf.getId(collectionItem, parentObject, null, parentURI, null), "UTF-8").replace("+", "%20");
                        if (id.equals(encSubResId)) {
                            intermResult = collectionItem;
                        }
                    }
                    // There is no break. When several items match, the last one in iteration order
                    // wins, and for an unordered map that order is unspecified.
                    if (intermResult != null) {
                        result = intermResult;
                    }
                }
            } else {
                result = findObjectInObject(parentObject, subResId, parentURI, filterExpressions, optSerializationConfig);
            }
            parentObject = result;
            // The config may supply the child URI. Otherwise the raw segment is appended, and if
            // that is not valid URI syntax (e.g. it contains a space), the encoded segment is used
            // instead.
            Optional<URI> optURI = serializationConf.getUri(result, null, Optional.of(parentURI), Optional.of(subResId), null);
            if (optURI.isPresent()) {
                parentURI = optURI.get();
            } else {
                try {
                    parentURI = new URI(parentURI + "/" + subResId);
                } catch (URISyntaxException ex) {
                    parentURI = new URI(parentURI + "/" + encSubResId);
                }
            }
        }

        ResourceWrapper wrapper = null;
        if (result != null) {
            // Built with the deprecated constructor, so the wrapper has no service and runs in
            // SERVER mode. Null is returned when the last step found nothing.
            wrapper = new ResourceWrapper(result, serializationConf, source);
            wrapper.setContext(info);
            wrapper.setFilterExpressions(filterExpressions);
        }
        return wrapper;
    }

    /**
     * finds a object as sub content.
     *
     * @param inputObject the object to investigate for a subcontent
     * @param attribName the attribute where to search for the target object
     * @param parentURI the URI of the parent object
     * @param filterExpressions the filter expressions used to collect the attribute values
     * @param optSerializationConfig optional serialization option
     * @return the target object of attribute attribName of inputObject, null
     * otherwise
     * @throws IllegalArgumentException
     * @throws UnsupportedEncodingException
     * @throws URISyntaxException
     */
    public static Object findObjectInObject(Object inputObject, String attribName, URI parentURI, Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions, Optional<SerializationConfig> optSerializationConfig) throws IllegalArgumentException, UnsupportedEncodingException, URISyntaxException {
        Object returnObject;

        ResourceSerializer serializer;
        // Without a config the requested name is used unmapped, while the keys below are still
        // mapped with the default config.
        String mappedAttribName = attribName;
        SerializationConfig serialConfig;
        if (optSerializationConfig.isPresent()) {
            serialConfig = optSerializationConfig.get();
            // The requested segment is mapped back through the config so it can be compared with
            // each mapped key.
            mappedAttribName = serialConfig.inverseNameMapping(inputObject, attribName);
        } else {
            serialConfig = new DefaultSerializationConfig();
        }
        serializer = new ResourceSerializer(serialConfig);
        Map<String, Object> attribMap = serializer.getAttributeValuesMap(inputObject, filterExpressions);
        returnObject = null;
        // There is no break. If several keys map to the same name, the last in iteration order
        // wins.
        for (String key : attribMap.keySet()) {
            String mappedKey = serialConfig.inverseNameMapping(inputObject, key);
            String encodedKey = URLEncoder.encode(mappedKey, "UTF-8");
            // Both space encodings are accepted: key "first name" matches "first+name" and
            // "first%20name".
            if (encodedKey.equals(mappedAttribName) || encodedKey.replace("+", "%20").equals(mappedAttribName)) {
                returnObject = attribMap.get(key);
            }
        }
        // no matching attribute: check whether the object itself is the one addressed by id
        if (returnObject == null) {
            // The id is requested with the unmapped attribName, while the comparison below uses
            // the mapped name.
            String id = serialConfig.getId(inputObject, null, attribName, parentURI, null);
            // Decoding twice makes once- and twice-encoded forms compare equal: "a%2520b" becomes
            // "a%20b", then "a b". A literal "+" decodes to a space, and a "%" not followed by two
            // hex digits throws IllegalArgumentException.
            String encId = URLDecoder.decode(URLDecoder.decode(id, "UTF-8"), "UTF-8");
            String searchedId = URLDecoder.decode(URLDecoder.decode(mappedAttribName, "UTF-8"), "UTF-8");
            if (encId.equals(searchedId)) {
                returnObject = inputObject;
            }
        }
        return returnObject;
    }

    /**
     * whether or not to force serialization of full objects within aggregates
     * with respect to a potential set.
     *
     * @return true if serialization of full objects is forced
     */
    public boolean isForceIgnoreObjectSet() {
        // False unless set; no constructor sets it.
        return forceIgnoreObjectSet;
    }

    /**
     * whether or not to force serialization of full objects within aggregates
     * with respect to a potential set.
     *
     * @param forceIgnoreObjectSet true to force serialization of full objects
     */
    public void setForceIgnoreObjectSet(boolean forceIgnoreObjectSet) {
        this.forceIgnoreObjectSet = forceIgnoreObjectSet;
    }

}
