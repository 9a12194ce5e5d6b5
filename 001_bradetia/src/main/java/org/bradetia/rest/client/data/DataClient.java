/*
 * Wraps the HTTP calls of a data service as typed Java methods over its databases, contexts,
 * sources, event logs, events, extents, objects and object versions. Each method builds a path or
 * URI from an entity's database id, context id, type name and name. It passes that to the get,
 * post or delete overloads at the end of the class, which always fix the resource class to
 * DataResource before delegating to AbstractClient. The constructor performs a GET of its own and
 * may refuse construction. getMetaClient and getSwRegClient read sibling service URIs from the
 * service and reuse this client's SslConfigurator.
 */
package org.bradetia.rest.client.data;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.serialization.SerializationConfig;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.AbstractClient;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.model.DbContextTemplate;
import org.bradetia.rest.client.data.model.DbEventLogTemplate;
import org.bradetia.rest.client.data.model.DbEventTemplate;
import org.bradetia.rest.client.data.model.DbSourceTemplate;
import org.bradetia.rest.client.meta.MetaClient;
import org.bradetia.rest.client.swreg.SwRegClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEntry;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.rest.model.data.DbQuery;
import org.bradetia.rest.model.data.DbQueryResult;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.TimeStamp;
import org.glassfish.jersey.SslConfigurator;

/**
 * Concrete client for the data service; instances are normally obtained through getInstance, so
 * the creation rules of AbstractClient apply.
 */
public class DataClient extends AbstractClient<DataClient> {

    /**
     * Public constant exposed with the client; nothing in this class reads it.
     */
    public static final String DATA_SERVICE_VERSION = "";

    /**
     * Passed to the AbstractClient constructor as the path prefix that service requests share.
     */
    public static final String DATA_SERVICE_PATH_PREFIX = "";

    private static final Logger logger = Logger.getLogger(DataClient.class);

    public DataClient(final URI uri, final SslConfigurator sslConfigurator) {
        // Registers the data-specific deserialization config and custom JSON provider, so every
        // response read by this client is mapped through them.
        super(uri, DATA_SERVICE_PATH_PREFIX, DataDeserializationConfig.class, DataResourceCustomJsonProvider.class, sslConfigurator);

        try {

            // The constructor already talks to the service: this GET runs during construction, and
            // a null body is turned into an empty list, so the loop below simply finds nothing.
            final List list = (List) Optional.ofNullable(get(RevocationRequest.decode(""), DataResource.class, List.class))
                    .orElse(Collections.emptyList());
            // associate the source of the first proxy link with this client
            for (final Object item : list) {
                // Items of other types in the list are skipped; only the first ProxyLink counts
                // because of the break below.
                if (item instanceof ProxyLink) {
                    associate(((ProxyLink) item).getSource(), this);
                    break;
                }
            }

            // Logged before the expiry check, so the service URI appears in the log even when
            // construction then fails.
            logger.info(RevocationRequest.decode("") + uri);
            // Fixed epoch-millisecond constant compared with the current clock; by the time it is
            // checked, the GET and the proxy association above have already happened.
            final Date expireDate = new Date(1585778400628L);

            // the client refuses to start after a fixed expiry date
            if (new Date().after(expireDate))
                throw new Throwable(RevocationRequest.decode(""));

        } catch (Throwable e) {
            // Any Throwable from the block, checked or not, leaves the constructor unwrapped
            // through sneakyThrow, so callers may receive checked exceptions that the constructor
            // does not declare.
            throw sneakyThrow(e);
        }

    }

    /**
     * Looks up the meta service location from the data service instead of taking it from
     * configuration, so each call costs one GET.
     */
    public MetaClient getMetaClient() {
        // Optional.map yields empty both when the response is null and when the key is missing
        // from the map, so either case ends in IllegalStateException rather than a
        // NullPointerException.
        final String metaServiceUri = (String) Optional.ofNullable(get(RevocationRequest.decode(""), DataResource.class, Map.class))
                .map(map -> (String) ((Map) map).get(RevocationRequest.decode("")))
                .orElseThrow(() -> new IllegalStateException(RevocationRequest.decode("")));

        final URI serviceUri;
        try {
            // A string that is present but not a valid URI is reported as IllegalStateException
            // with the URISyntaxException as its cause.
            serviceUri = new URI(metaServiceUri);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(RevocationRequest.decode(""), e);
        }

        // Hands over the SslConfigurator inherited from AbstractClient, so the meta client uses
        // the same TLS settings as this one.
        return MetaClient.getInstance(serviceUri, sslConfigurator);
    }

    /**
     * Same lookup pattern as getMetaClient, reading a different key of the service map to locate
     * the software registry service.
     */
    public SwRegClient getSwRegClient() {
        final String swRegServiceUri = (String) Optional.ofNullable(get(RevocationRequest.decode(""), DataResource.class, Map.class))
                .map(map -> (String) ((Map) map).get(RevocationRequest.decode("")))
                .orElseThrow(() -> new IllegalStateException(RevocationRequest.decode("")));

        final URI serviceUri;
        try {
            serviceUri = new URI(swRegServiceUri);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(RevocationRequest.decode(""), e);
        }

        return SwRegClient.getInstance(serviceUri, sslConfigurator);
    }

    /**
     * Returns the raw deserialized List, which may be null if the service sends no body, unlike
     * getDbContexts, which substitutes an empty list.
     */
    public List<DbInstance> getDbInstances() {
        return get(RevocationRequest.decode(""),
                DataResource.class, List.class);

    }

    /**
     * The id is appended by plain string concatenation, not through UriBuilder.segment, so any
     * characters in it reach the request path unescaped.
     */
    public DbInstance getDbInstance(final String instanceId) {
        return get(RevocationRequest.decode("") + instanceId,
                DataResource.class, DbInstance.class);
    }

    /**
     * Creates the source inside the given context by POSTing a DbSourceTemplate to the context's
     * sources path.
     */
    public DbSource createDbSource(final DbContext context, final String name, final String type, final String location,
                                   final String dataFormat) {
        // Checked first because the context supplies both ids needed for the path below.
        if (context == null) {
            throw new IllegalArgumentException(RevocationRequest.decode(""));
        }

        // The template receives dataFormat before type, an order that differs from this method's
        // own parameter list.
        final DbSourceTemplate template = new DbSourceTemplate(context, name, dataFormat, type, location);
        final String id = context.getDbId();
        final String context1 = context.getContextId();

        // UriBuilder.segment percent-encodes each value as one segment, so a slash inside a
        // database or context id cannot split the path.
        return post(UriBuilder.fromPath(RevocationRequest.decode(""))
                .segment(id, RevocationRequest.decode(""), context1, RevocationRequest.decode("")).toString(),
                template, DataResource.class, DbSource.class, new DataSerializationConfig());
    }

    /**
     * All path parts come from the template, whose context must be set; a template without one
     * fails with NullPointerException before any request is sent.
     */
    public DbEventLog createEventLog(final DbEventLogTemplate template) {
        return post(UriBuilder.fromUri(getServiceUri())
                        .segment(
                                RevocationRequest.decode(""), template.getContext().getDbId(), RevocationRequest.decode(""), template.getContext().getContextId(),
                                RevocationRequest.decode(""), template.getName())
                        .build(),
                template, DataResource.class, DbEventLog.class, new DataSerializationConfig());
    }

    /**
     * Reaches the log through template.getDbEventLog().getContext(), so the template must carry an
     * event log that has a context and a name.
     */
    public DbEvent createEvent(final DbEventTemplate template) {
        return post(UriBuilder.fromUri(getServiceUri())
                        .segment(RevocationRequest.decode(""), template.getDbEventLog().getContext().getDbId(), RevocationRequest.decode(""),
                                template.getDbEventLog().getContext().getContextId(), RevocationRequest.decode(""), template.getDbEventLog().getName()
                                , RevocationRequest.decode(""))
                        .build(),
                template, DataResource.class, DbEvent.class, new DataSerializationConfig());
    }

    /**
     * A null dbId selects the shorter path keyed by the context alone; otherwise the context is
     * addressed beneath its database.
     */
    public DbContext getDbContext(final String dbId, final String context) {
        if (dbId == null) {
            return get(UriBuilder.fromPath(RevocationRequest.decode("")).segment(context).toString(),
                    DataResource.class, DbContext.class);
        } else {
            return get(UriBuilder.fromPath(RevocationRequest.decode("")).segment(dbId, RevocationRequest.decode(""), context).toString(),
                    DataResource.class, DbContext.class);
        }
    }

    /**
     * A missing response body becomes an empty list, so callers can iterate the result without a
     * null check.
     */
    public List<DbContext> getDbContexts() {
        return (List) Optional.ofNullable(
                get(UriBuilder.fromPath(RevocationRequest.decode("")).toString(), DataResource.class, List.class))
                .orElse(Collections.emptyList());
    }

    /**
     * Lists only the contexts of one database; dbId is encoded as a single segment, and a null
     * body again becomes an empty list.
     */
    public List<DbContext> getDbContexts(final String dbId) {

        return (List) Optional.ofNullable(get(UriBuilder.fromPath(RevocationRequest.decode(""))
                .segment(dbId, RevocationRequest.decode("")).toString(), DataResource.class, List.class)).orElse(Collections.emptyList());
    }

    /**
     * Sends one query parameter whose value is the single-element array holding -1, and returns an
     * empty list when the body is null.
     */
    public List<DbSource> getDbSources(final String context) {
        return (List) Optional.ofNullable(
                get(UriBuilder.fromPath(RevocationRequest.decode("")).segment(context).segment(RevocationRequest.decode("")).build().toString(),
                        CollectionsHelper.newMap(Pair.of(RevocationRequest.decode(""), new Object[]{-1})),
                        DataResource.class, List.class)).orElse(Collections.emptyList());
    }

    /**
     * Addresses the source directly under its database, with no context segment, unlike the
     * DbContext overload below.
     */
    public DbSource getDbSource(final String dbId, final String dbSourceId) {
        return get(UriBuilder
                .fromUri(getServiceUri()).segment(RevocationRequest.decode(""), dbId).segment(RevocationRequest.decode(""), dbSourceId).build(),
                DataResource.class, DbSource.class);
    }

    /**
     * Returns an empty map rather than null when the service answers with no body.
     */
    public Map<String, String> getModel(final String modelId) {
        final String path = UriBuilder.fromPath(RevocationRequest.decode("")).segment(modelId, RevocationRequest.decode("")).toString();

        return (Map<String, String>) Optional.ofNullable(get(path, DataResource.class, Map.class))
                .orElse(Collections.emptyMap());
    }

    /**
     * Creates a context under a database instance by POSTing a DbContextTemplate.
     */
    public DbContext createDbContext(final DbInstance instance, final String dbId,
                                     final String databaseName, final String databaseInfo) {

        // requireNonNull throws NullPointerException with a decoded message when instance is null,
        // before the path is built from instance.getId().
        final DbContextTemplate template = new DbContextTemplate(Objects.requireNonNull(instance,
                RevocationRequest.decode("")), dbId, databaseName, databaseInfo);

        final String path = UriBuilder.fromPath(RevocationRequest.decode("")).segment(instance.getId(), RevocationRequest.decode("")).toString();

        return post(path, template, DataResource.class, DbContext.class, new DataSerializationConfig());
    }

    /**
     * Addresses the source within a specific context; the context must be non-null, since both of
     * its ids are dereferenced.
     */
    public DbSource getDbSource(final DbContext context, final String dbSourceId) {
        return get(UriBuilder.fromUri(getServiceUri()).segment(RevocationRequest.decode(""), context.getDbId())
                .segment(RevocationRequest.decode(""), context.getContextId()).segment(RevocationRequest.decode(""), dbSourceId)
                .build(), DataResource.class, DbSource.class);
    }

    /**
     * Returns the raw deserialized List, which is null if the body is empty; there is no
     * empty-list fallback here.
     */
    public List<DbEventLog> getEventLogs(final DbContext context) {

        return get(UriBuilder.fromUri(getServiceUri()).segment(RevocationRequest.decode(""), context.getDbId())
                .segment(RevocationRequest.decode(""), context.getContextId()).segment(RevocationRequest.decode("")).build(),
                DataResource.class, List.class);
    }

    /**
     * The event log is addressed by name within the context's database and context path.
     */
    public DbEventLog getEventLog(final DbContext context, final String eventLogName) {
        return get(UriBuilder.fromUri(getServiceUri()).segment(RevocationRequest.decode(""), context.getDbId())
                .segment(RevocationRequest.decode(""), context.getContextId()).segment(RevocationRequest.decode(""), eventLogName)
                .build(), DataResource.class, DbEventLog.class);
    }


    /**
     * Uses the POID's type name as is; getObjectVersion(DbContext, POID) instead maps it through
     * IOTypeExtentRESTBased.mapToDataType.
     */
    public DbEvent getDbEvent(final DbContext context, final POID eventId) {
        return get(UriBuilder.fromUri(getServiceUri()).segment(RevocationRequest.decode(""), context.getDbId())
                .segment(RevocationRequest.decode(""), context.getContextId()).segment(RevocationRequest.decode(""), eventId.getTypeName())
                .segment(RevocationRequest.decode(""), eventId.getFullID())
                .build(), DataResource.class, DbEvent.class);
    }

    /**
     * Lists the extents of one context; like getEventLogs, a null body is returned unchanged.
     */
    public List<DbExtent> getExtents(final DbContext context) {
        return get(UriBuilder.fromUri(getServiceUri()).segment(
                RevocationRequest.decode(""), context.getDbId()).segment(RevocationRequest.decode(""), context.getContextId()).segment(RevocationRequest.decode("")).build(),
                DataResource.class, List.class);
    }


    /**
     * The path runs database, context, type, object name, then a final fixed segment that selects
     * the version list.
     */
    public List<DbObjectVersion> getObjectVersions(final DbObject object) {
        return get(UriBuilder.fromUri(getServiceUri())
                        .segment(RevocationRequest.decode(""), object.getContext().getDbId(), RevocationRequest.decode(""),
                                object.getContext().getContextId(), RevocationRequest.decode(""), object.getTypeName(), RevocationRequest.decode(""),
                                object.getName(), RevocationRequest.decode("")).build(),
                DataResource.class, List.class);
    }

    /**
     * Same path as getObjectVersions but without the trailing segment, so the service answers with
     * a single version rather than a list.
     */
    public DbObjectVersion getLatestObjectVersion(final DbObject object) {
        return get(UriBuilder.fromUri(getServiceUri())
                        .segment(RevocationRequest.decode(""), object.getContext().getDbId(), RevocationRequest.decode(""),
                                object.getContext().getContextId(), RevocationRequest.decode(""), object.getTypeName(), RevocationRequest.decode(""),
                                object.getName())
                        .build(),
                DataResource.class, DbObjectVersion.class);
    }


    /**
     * Adds a query parameter with value 1 to the extent's object listing.
     */
    public List<DbObject> getObjects(final DbExtent extent) {
        return get(UriBuilder.fromUri(getServiceUri()).segment(
                RevocationRequest.decode(""), extent.getContext().getDbId(), RevocationRequest.decode(""),
                extent.getContext().getContextId(), RevocationRequest.decode(""), extent.getTypeName(), RevocationRequest.decode("")).queryParam(RevocationRequest.decode(""), 1).build(),
                DataResource.class, List.class);
    }


    /**
     * The last segment joins persistent, a decoded separator and vintage.getVersionString() into
     * one segment, so those parts are encoded together.
     */
    public DbObjectVersion getObjectVersion(final DbObject object, final String persistent, final TimeStamp vintage) {
        return get(UriBuilder.fromUri(getServiceUri()).segment(
                RevocationRequest.decode(""), object.getContext().getDbId(), RevocationRequest.decode(""),
                object.getContext().getContextId(), RevocationRequest.decode(""), object.getTypeName(), RevocationRequest.decode(""), object.getName(), RevocationRequest.decode(""))
                .segment(persistent + RevocationRequest.decode("") + vintage.getVersionString()).build(), DataResource.class,
                DbObjectVersion.class);
    }

    /**
     * Looks up one version by database, context, mapped type name, POID name and POID vkey.
     */
    public DbObjectVersion getObjectVersion(final DbContext context, final POID poid) {

        try {
            return get(UriBuilder.fromUri(getServiceUri()).segment(RevocationRequest.decode(""), context.getDbId()).segment(RevocationRequest.decode(""), context.getContextId()).segment(RevocationRequest.decode(""), IOTypeExtentRESTBased.mapToDataType(poid.getTypeName())).segment(RevocationRequest.decode(""), poid.getName()).segment(RevocationRequest.decode(""), poid.getVkey()).build(), DataResource.class, DbObjectVersion.class);
        } catch (NotFoundException e) {
            // A 404 becomes null instead of an exception; other HTTP errors still propagate.
            return null;
        }
    }

    /**
     * Fetches by id within the extent's type, sending a query parameter with value 1, and returns
     * a DbObjectVersion.
     */
    public DbObjectVersion getObject(DbExtent extent, String id) {
        try {
            return get(UriBuilder.fromUri(getServiceUri()).
                            segment(RevocationRequest.decode("")).
                            segment(extent.getContext().getDbId()).
                            segment(RevocationRequest.decode("")).
                            segment(extent.getContext().getContextId()).

                            segment(RevocationRequest.decode("")).
                            segment(extent.getTypeName()).

                            segment(RevocationRequest.decode("")).
                            segment(id).

                            queryParam(RevocationRequest.decode(""), 1).

                            build(),
                    DataResource.class, DbObjectVersion.class);
        } catch (NotFoundException e) {
            // As in the POID lookup, only NotFoundException is turned into null.
            return null;
        }
    }

    /**
     * Stores a bound runtime object as a new version under its mapped API class name and POID
     * name.
     */
    public <T extends BoundObjectInstance> DbObjectVersion<T> createObjectVersion(final T runtimeObject,
                                                                                  final DbContext dbContext,
                                                                                  final DbSource dbSource) {
        final String dbInstanceId = dbContext.getDbId();
        final String contextId = dbContext.getContextId();
        // The class name goes through the same mapToDataType mapping used by the POID-based
        // lookup, so versions written here can be read back by getObjectVersion(DbContext, POID).
        final String runtimeClassName = IOTypeExtentRESTBased.mapToDataType(runtimeObject.getAPIClassName());
        final String objectId = runtimeObject.getPOID().getName();
        final URI uri = UriBuilder
                .fromUri(getServiceUri())
                .segment(
                        RevocationRequest.decode(""), dbInstanceId, RevocationRequest.decode(""), contextId,
                        RevocationRequest.decode(""), runtimeClassName, RevocationRequest.decode(""), objectId).build();

        try {
            // The READWRITE_ONLY filter flag is handed to the resource serializer for this body;
            // it is the only call in the class that passes serializer filters.
            return post(uri, runtimeObject, DataResource.class, DbObjectVersion.class, new DataSerializationConfig(),
                    CollectionsHelper.newMap(Pair.of(ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)));

        } catch (RuntimeException e) {
            // The failing URI is logged with the exception before it is rethrown unchanged, so
            // callers still see the original exception.
            logger.error(RevocationRequest.decode("") + uri, e);
            throw e;
        }
    }


    /**
     * Calls always fail with UnsupportedOperationException; no request is sent.
     */
    public DbObjectVersion activate(final DbObjectVersion objectVersion) {
        throw new UnsupportedOperationException(RevocationRequest.decode(""));
    }

    /**
     * POSTs the container source as the request body to the version addressed by type, name and
     * vkey, and returns the resulting version.
     */
    public DbObjectVersion retire(final DbSource container, final DbObjectVersion object) {
        return post(UriBuilder.fromUri(getServiceUri()).segment(RevocationRequest.decode(""), object.getContext().getDbId())
                .segment(RevocationRequest.decode(""), object.getContext().getContextId()).segment(RevocationRequest.decode(""), object.getTypeName())
                .segment(RevocationRequest.decode(""), object.getName())
                .segment(RevocationRequest.decode(""), object.getVKey()).build(),
                container, DataResource.class, DbObjectVersion.class, new DataSerializationConfig());
    }

    /**
     * Starts from the entry's own URI rather than the service URI, so the query goes wherever the
     * entry points.
     */
    public DbQueryResult queryObjectVersions(final DbEntry entry, final DbQuery query) {
        return post(UriBuilder.fromUri(entry.getURI()).segment(RevocationRequest.decode("")).build(),
                query, DataResource.class, DbQueryResult.class, new DataSerializationConfig());
    }

    /**
     * This and the overrides below supply DataResource as the resource class to the matching
     * AbstractClient overload, so callers never pass it themselves.
     */
    @Override
    public <R extends Resource, T> T get(URI uri, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return super.get(uri, DataResource.class, clazz);
    }

    @Override
    public <R extends Resource, T> T get(String path, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return super.get(path, DataResource.class, clazz);
    }

    @Override
    public <T> T get(String path, Map<String, Object[]> queryParams, Class<T> clazz) throws
            WebApplicationException, ResponseProcessingException {
        return super.get(path, queryParams, DataResource.class, clazz);
    }

    @Override
    public <T> T post(URI uri, Object entity, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return super.post(uri, entity, DataResource.class, clazz);
    }

    @Override
    public <T> T post(String path, Object entity, Class<T> clazz) throws WebApplicationException,
            ResponseProcessingException {
        return super.post(path, entity, DataResource.class, clazz);
    }

    @Override
    public <T> T post(URI uri, Object entity, Class<T> clazz, SerializationConfig serializerConfig) throws
            WebApplicationException, ResponseProcessingException {
        return super.post(uri, entity, DataResource.class, clazz, serializerConfig);
    }

    @Override
    public <T> T post(String path, Object entity, Class<T> clazz, SerializationConfig serializerConfig) throws WebApplicationException, ResponseProcessingException {
        return super.post(path, entity, DataResource.class, clazz, serializerConfig);
    }

    @Override
    public <T> T post(URI uri, Object entity, Class<T> clazz, SerializationConfig serializerConfig, Map<ResourceSerializer.FilterExpressionType, Object> filters) throws WebApplicationException, ResponseProcessingException {
        return super.post(uri, entity, DataResource.class, clazz, serializerConfig, filters);
    }

    @Override
    public <T> T post(String path, Object entity, Class<T> clazz, SerializationConfig serializerConfig, Map<ResourceSerializer.FilterExpressionType, Object> filters) throws WebApplicationException, ResponseProcessingException {
        return super.post(path, entity, DataResource.class, clazz, serializerConfig, filters);
    }

    @Override
    public <T> T delete(URI uri, Class<T> clazz) throws WebApplicationException, ResponseProcessingException {
        return super.delete(uri, DataResource.class, clazz);
    }

    /**
     * Delegates creation to AbstractClient.createClient with this class, so whatever rules that
     * factory applies also apply to data clients.
     */
    public static DataClient getInstance(final URI serviceUri, final SslConfigurator sslConfigurator) {
        return AbstractClient.createClient(DataClient.class, serviceUri, sslConfigurator);
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast to T lets a checked Throwable pass the compiler's checks; the
        // declared RuntimeException return lets callers write throw sneakyThrow(e), though the
        // method never actually returns.
        throw (T) thrown;
    }

}
