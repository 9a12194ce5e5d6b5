/*
 * Turns parts of a jdict Package, namely the whole schema, its types, one class, one field, or a
 * class's inherited fields, into JSON through ResourceWrapper and a Jackson ObjectMapper from
 * CustomJsonProvider. Each serialize method wraps its target, fills a MultivaluedHashMap with a
 * limit plus optional start and depth entries, adds the uriInfo context when set, and sets a
 * request URI built from baseUri and a filter of ignored field names before writing. requestUri is
 * a shared mutable field that every call overwrites, so concurrent calls on one instance
 * interfere. The constructor reads the type dictionary, schema version and structured comment from
 * the package, and fails once the clock passes a fixed instant.
 */
package org.bradetia.rest.service.meta.resources;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.jdict.Field;
import org.bradetia.jdict.TypeDictionary;
import org.bradetia.rest.base.mapping.CustomJsonProvider;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.meta.DefaultSerializationConfig;
import org.bradetia.rest.service.meta.model.DataSchemaServerImpl;
import org.bradetia.rest.service.meta.model.binding.FlowDefinition;

public class PackageResources {
    private DataSchemaServerImpl schemaServer;
    private String packageName;
    private final org.bradetia.jdict.Package pkg;
    private static final Logger LOG = Logger.getLogger(PackageResources.class);
    private final String version;
    /**
     * Mutable through setBaseUri and read afresh by each serialize call, so a change affects only
     * later calls.
     */
    private URI baseUri;
    private String comment;
    private final SerializationConfig config;
    /**
     * Optional; while it is null, wrappers are built without request context.
     */
    private UriInfo uriInfo;
    private final TypeDictionary typeDictionary;

    public String getComment() {
        return comment;
    }

    /**
     * Runs six String.replace calls in sequence, each removing every literal match, so text
     * exposed by an earlier removal can be removed by a later one; null text throws
     * NullPointerException.
     */
    public static String stripMarkers(String text) {
        return text.replace(FlowDefinition.decode(""), "").replace(FlowDefinition.decode(""), "")
                .replace(FlowDefinition.decode(""), "").replace(FlowDefinition.decode(""), "")
                .replace(FlowDefinition.decode(""), "").replace(FlowDefinition.decode(""), "");
    }
    public TypeDictionary getTypeDictionary(){
        return typeDictionary;
    }

    ObjectMapper mapper = new CustomJsonProvider().getContext(ResourceWrapper.class);

    /**
     * Used only for single fields, it sets just IGNORED_FIELD_NAMES with four names, unlike
     * buildClassFilter, which also sets an empty IGNORED_CLASSES list.
     */
    private Map<ResourceSerializer.FilterExpressionType, Object> buildFieldFilter() {
        Map<ResourceSerializer.FilterExpressionType, Object> filter = new HashMap<>();

        List<Object> ignoredClassNames = new ArrayList<>();
        List<String> ignoredFieldNames = new ArrayList<>();
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        filter.put(ResourceSerializer.FilterExpressionType.IGNORED_FIELD_NAMES, ignoredFieldNames);

        return filter;
    }

    /**
     * put replaces any values already stored under the key, so a second call leaves only the last
     * limit in the map.
     */
    public void addLimitParam(MultivaluedMap<String, String> params, int limit) {
        List<String> limits = new ArrayList<>();
        limits.add(String.valueOf(limit));
        params.put(FlowDefinition.decode(""), limits);
    }

    /**
     * Writes the value as a one-element string list under its own key, replacing any earlier
     * entry.
     */
    public void addStartParam(MultivaluedMap<String, String> params, int limit) {
        List<String> limits = new ArrayList<>();
        limits.add(String.valueOf(limit));
        params.put(FlowDefinition.decode(""), limits);
    }

    /**
     * Example: all=false, start=Optional.of(20), depth empty gives params limit ["1"] and start
     * ["20"] with no depth entry, while all=true gives limit ["-1"]. The setQueryParams calls
     * inside the branches are repeated at the end, and that final call hands over the map after
     * start and depth have been added.
     */
    public String serializeSchema(boolean all, Optional<Integer> start, Optional<Integer> depth) throws URISyntaxException, JsonProcessingException, MalformedURLException {
        // The schema is served at baseUri itself, with no suffix.
        requestUri = baseUri;
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, schemaServer, config, null);

        MultivaluedHashMap params = new MultivaluedHashMap();

        if (!all) {
            addLimitParam(params, 1);
            wrapper.setQueryParams(params);
        } else {
            addLimitParam(params, -1);
            wrapper.setQueryParams(params);
        }
        if (start.isPresent()) {
            addStartParam(params, start.get());
        }
        if (depth.isPresent()) {
            addDepthParam(params, depth.get());
        }
        if (uriInfo != null) {
            wrapper.setContext(uriInfo);
        }
        wrapper.setQueryParams(params);
        wrapper.setRequestURI(requestUri);
        // The schema uses the class filter, so the eleven field names listed there are also left
        // out of this output.
        wrapper.setFilterExpressions(buildClassFilter());
        wrapper.setForceIgnoreObjectSet(true);

        return mapper.writeValueAsString(wrapper);
    }

    /**
     * Same pattern as addLimitParam: one value under its own key, replacing any earlier entry.
     */
    public void addDepthParam(MultivaluedMap<String, String> params, int start) {
        List<String> limits = new ArrayList<>();
        limits.add(String.valueOf(start));
        params.put(FlowDefinition.decode(""), limits);
    }

    /**
     * Returns an empty string, not null, when the package has no class by that name.
     */
    public String serializeClass(String name) throws URISyntaxException, JsonProcessingException, MalformedURLException {
        String json = "";

        org.bradetia.jdict.Class c =  getPackage().findClass(name);
        if (c != null) {
            // The name is concatenated raw before parsing, so a name containing a character
            // illegal in a URI, such as a space, makes new URI throw URISyntaxException.
            requestUri = new URI(this.baseUri + FlowDefinition.decode("") + name);
            ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, c, config, null);
            MultivaluedHashMap params = new MultivaluedHashMap();
            // A single class is always serialized with limit -1, whatever the caller wants.
            addLimitParam(params, -1);
            if (uriInfo != null) {
                wrapper.setContext(uriInfo);
            }
            wrapper.setQueryParams(params);
            wrapper.setRequestURI(requestUri);
            wrapper.setFilterExpressions(buildClassFilter());
            wrapper.setForceIgnoreObjectSet(true);
            json = mapper.writeValueAsString(wrapper);
        }
        return json;
    }

    /**
     * Identical to serializeSchema except that it wraps schemaServer.getTypes() instead of the
     * schema server itself.
     */
    public String serializeTypes(boolean all, Optional<Integer> start, Optional<Integer> depth) throws URISyntaxException, JsonProcessingException, MalformedURLException {
        requestUri = baseUri;
        ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, schemaServer.getTypes(), config, null);

        MultivaluedHashMap params = new MultivaluedHashMap();

        if (!all) {
            addLimitParam(params, 1);
            wrapper.setQueryParams(params);
        } else {
            addLimitParam(params, -1);
            wrapper.setQueryParams(params);
        }
        if (start.isPresent()) {
            addStartParam(params, start.get());
        }
        if (depth.isPresent()) {
            addDepthParam(params, depth.get());
        }
        if (uriInfo != null) {
            wrapper.setContext(uriInfo);
        }
        wrapper.setQueryParams(params);
        wrapper.setRequestURI(requestUri);
        wrapper.setFilterExpressions(buildClassFilter());
        wrapper.setForceIgnoreObjectSet(true);

        return mapper.writeValueAsString(wrapper);
    }

    /**
     * Declares checked exceptions but only returns the stored field.
     */
    public DataSchemaServerImpl getSchemaServer() throws URISyntaxException, MalformedURLException {
        return schemaServer;
    }

    public UriInfo getUriInfo() {
        return uriInfo;
    }

    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    /**
     * Written by each serialize call just before it is passed to the wrapper, so its value
     * reflects only the most recent call.
     */
    private URI requestUri;


    /**
     * pkg must be non-null and must have a schema, since the constructor calls getTypeDictionary,
     * getSchema().getVersion() and getStructuredComment on it at once.
     */
    public PackageResources(URI baseUri, DataSchemaServerImpl schemaServer, org.bradetia.jdict.Package pkg, String packageName) {
        config = new DefaultSerializationConfig();
        this.baseUri = baseUri;
        this.typeDictionary = pkg.getTypeDictionary();
        this.pkg = pkg;
        this.schemaServer = schemaServer;
        this.packageName = packageName;
        this.version = pkg.getSchema().getVersion();
        this.comment = pkg.getStructuredComment();
        // Refuses to be created once the built-in expiry date has passed.
        Date expiry = new Date(1585778400564L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(FlowDefinition.decode("")));
        }
    }

    /**
     * Declared fields are added before inherited ones, so findFirst picks the class's own field
     * over an inherited field of the same name. An unknown class leaves the list empty and returns
     * an empty string.
     */
    public String serializeField(String classQName, String fieldName) throws URISyntaxException, JsonProcessingException, MalformedURLException {
        String json = "";
        List<Field> fields = new ArrayList<>();
        org.bradetia.jdict.Class c =  getPackage().findClass(classQName);
        if (c != null) {
            fields.addAll(Arrays.asList(c.getFields()));
            fields.addAll(c.getInheritedFields());
        }
        Optional<Field> field = fields.stream().filter(f -> f.getName().equals(fieldName)).findFirst();

        if (field.isPresent()) {
            // The URI path is baseUri, a decoded separator, the class name, another separator,
            // then the field name, parsed in one go, so illegal characters in either name throw
            // URISyntaxException.
            requestUri = new URI(this.baseUri + FlowDefinition.decode("") + classQName + FlowDefinition.decode("") + fieldName);
            ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, field.get(), config, null);
            MultivaluedHashMap params = new MultivaluedHashMap();
            addLimitParam(params, 1);
            if (uriInfo != null) {
                wrapper.setContext(uriInfo);
            }
            wrapper.setQueryParams(params);
            wrapper.setRequestURI(requestUri);
            // Only the field view uses the shorter field filter; every other serialize call uses
            // buildClassFilter.
            wrapper.setFilterExpressions(buildFieldFilter());
            wrapper.setForceIgnoreObjectSet(true);
            json = mapper.writeValueAsString(wrapper);
        }
        return json;
    }

    /**
     * Builds a fresh map on each call, so no two wrappers share or change the same filter lists.
     */
    private Map<ResourceSerializer.FilterExpressionType, Object> buildClassFilter() {
        Map<ResourceSerializer.FilterExpressionType, Object> filter = new HashMap<>();

        List<Object> ignoredClassNames = new ArrayList<>();
        filter.put(ResourceSerializer.FilterExpressionType.IGNORED_CLASSES, ignoredClassNames);

        List<String> ignoredFieldNames = new ArrayList<>();
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        ignoredFieldNames.add(FlowDefinition.decode(""));
        filter.put(ResourceSerializer.FilterExpressionType.IGNORED_FIELD_NAMES, ignoredFieldNames);


        return filter;
    }


    /**
     * Declares URISyntaxException but only assigns; nothing is validated here.
     */
    public void setBaseUri(URI baseUri) throws URISyntaxException {
        this.baseUri = baseUri;
    }

    public URI getBaseUri() {
        return baseUri;
    }


    public String getVersion() {
        return version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Uses the same request URI as serializeClass for the same name, so both outputs report one
     * address while holding different content.
     */
    public String serializeInheritedFields(String className) throws URISyntaxException, JsonProcessingException, MalformedURLException {
        String json = "";

        org.bradetia.jdict.Class c =  getPackage().findClass(className);
        if (c != null) {
            requestUri = new URI(this.baseUri + FlowDefinition.decode("") + className);
            ResourceWrapper wrapper = new ResourceWrapper((AbstractService) null, c.getInheritedFields(), config, null);
            MultivaluedHashMap params = new MultivaluedHashMap();
            // Inherited fields go out with limit 1, whereas serializeClass uses -1.
            addLimitParam(params, 1);
            if (uriInfo != null) {
                wrapper.setContext(uriInfo);
            }
            wrapper.setQueryParams(params);
            wrapper.setRequestURI(requestUri);
            wrapper.setFilterExpressions(buildClassFilter());
            wrapper.setForceIgnoreObjectSet(true);
            json = mapper.writeValueAsString(wrapper);
        }
        return json;
    }
    public org.bradetia.jdict.Package getPackage(){
        return pkg;
    }

    // Throws a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast performs no check, so the original throwable propagates unchanged out of
        // the constructor.
        throw (T) thrown;
    }
}
