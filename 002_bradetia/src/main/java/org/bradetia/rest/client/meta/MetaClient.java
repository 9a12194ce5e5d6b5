/*
 * Reads the meta service's description of process models and data schemas over REST and answers
 * lookups from it. Construction registers deserialization configs for the service paths. getMeta
 * fetches the whole description, caches it in the meta field and fetches again only when
 * needsUpdate reports the cached copy stale. Every accessor that goes through getMeta shares that
 * cached copy and its active check.
 */
package org.bradetia.rest.client.meta;

import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.jdict.Field;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.AbstractClient;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.model.meta.Meta;
import org.bradetia.rest.model.meta.ProcessModel;
import org.glassfish.jersey.SslConfigurator;

public class MetaClient extends AbstractClient<MetaClient> {

    private static final Logger log = Logger.getLogger(MetaClient.class);

    public static final String META_SERVICE_PATH_PREFIX = "/meta/v";
    public static final String META_SERVICE_VERSION = "1";

    public static MetaClient getInstance(URI serviceURI, SslConfigurator sslConfigurator) {
        return AbstractClient.getInstance(MetaClient.class, serviceURI, sslConfigurator);
    }

    @SuppressWarnings("OverridableMethodCallInConstructor")
    public MetaClient(URI serviceURI, SslConfigurator sslConfigurator) {
        // The base path becomes "/meta/v1/processModels" with the process model config, and the
        // two addConfig calls map further path strings to the data schema config.
        super(serviceURI, META_SERVICE_PATH_PREFIX + META_SERVICE_VERSION + "/processModels", MetaProcessModelDeserializationConfig.class, null, sslConfigurator);
        ResourceDeserializer.addConfig(META_SERVICE_PATH_PREFIX + META_SERVICE_VERSION + "dataSchemas", MetaDataSchemaDeserializationConfig.class);
        ResourceDeserializer.addConfig(META_SERVICE_PATH_PREFIX + META_SERVICE_VERSION, MetaDataSchemaDeserializationConfig.class);
        log.info("client created for MetaService " + serviceURI);
    }

    /**
     * Holds the result of the last fetch; it is null until getMeta first runs and is replaced on
     * each refresh.
     */
    private Meta meta ;

    public Meta getMeta() {
        checkActive();
        if (needsUpdate(meta)) {
            // Appends the expand query to the service URI and reads the body as a Resource whose
            // data is cast to Meta.
            Resource response = client.target(getServiceUri() + "?expand=1").request("application/json").get(Resource.class);
            meta = (Meta)response.getData();
        }
        return meta ;
    }

    public Collection<ProcessModel>  getProcessModels() {
        return getMeta().getProcessModels() ;
    }

    public List<String> listProcessModels() {
        // Null entries in the collection are dropped before the names are taken.
        return getProcessModels().stream().filter(o -> o != null).map(pm->pm.getName()).collect(Collectors.toList());
    }

    public ProcessModel getProcessModel(String name) {
        return getMeta().getProcessModel(name) ;
    }

    public Set<Parameter> getParameters(String processModelId) {
        checkActive();
        return getMeta().getProcessModel(processModelId).getParameters() ;
    }

    public Collection<DataSchema> getDataSchemas() {
        checkActive();
        return getMeta().getDataSchemas();
    }

    public List<String> listDataSchemaNames() {
        return getDataSchemas().stream().map(DataSchema::getName).collect(Collectors.toList());
    }

    public DataSchema getDataSchema(String name) {
        return getMeta().getDataSchema(name);
    }

    public org.bradetia.jdict.Class getType(String dataSchemaId, String typeId) {
        checkActive();
        // Returns null when no type in the schema has typeId as its simple name; if several match,
        // findAny may return any of them.
        return getMeta().getDataSchema(dataSchemaId).getTypes().stream().filter(t -> t.getSimpleName().equals(typeId)).findAny().orElse(null);
    }

    public org.bradetia.jdict.Field getProperty(String dataSchemaId, String typeId, String propertyId) {
        // Finds the type through getType, then returns the field whose name equals propertyId, or
        // null if none does.
        return Arrays.stream(getType(dataSchemaId, typeId).getFields()).filter(f -> f.getName().equals(propertyId)).findAny().orElse(null);
    }
}
