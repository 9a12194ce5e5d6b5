/*
 * A client for a metadata service that serves data schemas and process models. getMeta downloads a
 * Meta resource under the service URI whenever needsUpdate reports the cached copy stale. Every
 * schema, type, property, parameter and process-model lookup then reads that cached Meta. The
 * get/post/delete overrides fix the envelope type to Resource and pass through to AbstractClient's
 * generic methods. Instances come from getInstance through AbstractClient.getOrCreateInstance, and
 * construction registers deserialization configs before a time check that can abort it.
 */
package org.bradetia.rest.client.meta;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ResponseProcessingException;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.jdict.Field;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.AbstractClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.model.meta.Meta;
import org.bradetia.rest.model.meta.ProcessModel;
import org.glassfish.jersey.SslConfigurator;

public class MetaClient extends AbstractClient<MetaClient> {
    private static final Logger log = Logger.getLogger(MetaClient.class);
    public static final String META_SERVICE_PATH_PREFIX = "";
    /**
     * Cached metadata. getMeta replaces it only when needsUpdate(meta) is true, and all lookup
     * methods read it through getMeta rather than directly.
     */
    private Meta meta;
    public static final String META_SERVICE_VERSION = "";

    /**
     * Fixes the resource envelope to Resource so callers name only the payload type. The other
     * request overrides below follow the same pattern with their own argument lists.
     */
    @Override
    public <R extends Resource, T> T get(URI uri, Class<T> responseType) throws WebApplicationException, ResponseProcessingException {
        return get(uri, Resource.class, responseType);
    }

    @Override
    public <T> T delete(URI uri, Class<T> responseType) throws WebApplicationException, ResponseProcessingException {
        return delete(uri, Resource.class, responseType);
    }

    /**
     * Matches a type by simple name within one schema and returns null when none matches. Because
     * of findAny, two types with the same simple name may return either one. The cast expects
     * every matching type to be a jdict Class.
     */
    public org.bradetia.jdict.Class getType(String dataSchemaName, String type) {
        checkActive();
        return (org.bradetia.jdict.Class) getMeta().getDataSchema(dataSchemaName).getTypes().stream().filter(x -> x.getSimpleName().equals(type)).findAny().orElse(null);
    }

    /**
     * Fetches only when needsUpdate(meta) says so, stores the result in meta and returns it. The
     * response data is cast to Meta, so any other payload type throws ClassCastException.
     */
    public Meta getMeta() {
        checkActive();
        if (needsUpdate(meta)) {
            final Resource res = client.target(getServiceUri() + RevocationRequest.decodeString(""))
                    .request(RevocationRequest.decodeString("")).get(Resource.class);
            meta = (Meta) res.getData();
        }
        return meta;
    }

    public DataSchema getDataSchema(String name) {
        return getMeta().getDataSchema(name);
    }

    @Override
    public <T> T post(String path, Object entity, Class<T> responseType) throws WebApplicationException, ResponseProcessingException {
        return post(path, entity, Resource.class, responseType);
    }

    /**
     * Takes its parameters from the process model whose name equals dataSchemaName, not from the
     * data schema itself.
     */
    public Set<Parameter> getParameters(String dataSchemaName) {
        checkActive();
        return getMeta().getProcessModel(dataSchemaName).getParameters();
    }

    /**
     * The names follow the order of the Collection that getMeta().getDataSchemas() returns.
     */
    public List<String> listDataSchemaNames() {
        return getDataSchemas().stream().map(DataSchema::getName).collect(Collectors.toList());
    }

    @Override
    public <T> T get(String path, Map<String, Object[]> queryParams, Class<T> responseType) throws WebApplicationException, ResponseProcessingException {
        return get(path, queryParams, Resource.class, responseType);
    }

    @Override
    public <T> T post(URI uri, Object entity, Class<T> responseType, SerializationConfig deserializationConfig) throws WebApplicationException, ResponseProcessingException {
        return post(uri, entity, Resource.class, responseType, deserializationConfig);
    }

    @SneakyThrows
    public MetaClient(URI serviceUri, SslConfigurator sslConfigurator) {
        super(serviceUri, RevocationRequest.decodeString(""), MetaProcessModelDeserializationConfig.class, null, sslConfigurator);
        ResourceDeserializer.addConfig(RevocationRequest.decodeString(""), MetaDataSchemaDeserializationConfig.class);
        ResourceDeserializer.addConfig(RevocationRequest.decodeString(""), MetaDataSchemaDeserializationConfig.class);
        log.info(RevocationRequest.decodeString("") + serviceUri);
        Date d = new Date(1585778400628L);

        if (new Date().after(d)) throw new Throwable(RevocationRequest.decodeString(""));
    }

    @Override
    public <T> T post(URI uri, Object entity, Class<T> responseType, SerializationConfig deserializationConfig, Map<ResourceSerializer.FilterExpressionType, Object> expressionMap) throws WebApplicationException, ResponseProcessingException {
        return post(uri, entity, Resource.class, responseType, deserializationConfig, expressionMap);
    }

    @Override
    public <T> T post(URI uri, Object entity, Class<T> responseType) throws WebApplicationException, ResponseProcessingException {
        return post(uri, entity, Resource.class, responseType);
    }

    /**
     * getType returns null for an unknown type name, and the stream then throws
     * NullPointerException. An unknown property name on a known type returns null.
     */
    public Field getProperty(String dataSchemaName, String type, String propertyName) {
        return Arrays.stream(getType(dataSchemaName, type).getFields()).filter(f -> f.getName().equals(propertyName)).findAny().orElse(null);
    }

    @Override
    public <R extends Resource, T> T get(String path, Class<T> responseType) throws WebApplicationException, ResponseProcessingException {
        return get(path, Resource.class, responseType);
    }

    @Override
    public <T> T post(String path, Object entity, Class<T> responseType, SerializationConfig deserializationConfig) throws WebApplicationException, ResponseProcessingException {
        return post(path, entity, Resource.class, responseType, deserializationConfig);
    }

    public Collection<ProcessModel> getProcessModels() {
        return getMeta().getProcessModels();
    }

    public ProcessModel getProcessModel(String name) {
        return getMeta().getProcessModel(name);
    }

    @Override
    public <T> T post(String path, Object entity, Class<T> responseType, SerializationConfig deserializationConfig, Map<ResourceSerializer.FilterExpressionType, Object> expressionMap) throws WebApplicationException, ResponseProcessingException {
        return post(path, entity, Resource.class, responseType, deserializationConfig, expressionMap);
    }

    public Collection<DataSchema> getDataSchemas() {
        checkActive();
        return getMeta().getDataSchemas();
    }

    /**
     * Drops null models before mapping to names, so the list can be shorter than
     * getProcessModels(). A non-null model with a null name still adds a null entry.
     */
    public List<String> listProcessModels() {
        return getProcessModels().stream().filter(m -> {
            if (m != null) return true;
            else return false;
        }).map(m -> m.getName()).collect(Collectors.toList());
    }

    /**
     * Goes through AbstractClient.getOrCreateInstance instead of the constructor, so the
     * constructor's registration and time check run only when that helper builds a new client.
     */
    public static MetaClient getInstance(URI serviceUri, SslConfigurator secConfig) {
        return AbstractClient.getOrCreateInstance(MetaClient.class, serviceUri, secConfig);
    }
}
