/*
 * Client for the data service's REST API: it builds resource paths under dbs, contexts, extents
 * (xtents), objects (o), versions (v), event logs (logs) and events (ev), and hands them with a
 * result type to the inherited get and post calls. The constructor fetches the dbs listing once
 * and associates the source of the first ProxyLink it finds with this client. Lookups for sources,
 * extents, objects and logs take their db and context ids from a DbContext. A caller therefore
 * usually obtains a context through getDbContext or createDbContext, then a DbSource, and then
 * reads or creates object versions and events under it. Every create call posts its template or
 * bound object with a fresh DataSerializationConfig. The list fetches for sources and contexts
 * turn a null result into an empty list, while the others return whatever get yields.
 */
package org.bradetia.rest.client.data;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.client.AbstractClient;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.data.model.DbContextTemplate;
import org.bradetia.rest.client.data.model.DbEventLogTemplate;
import org.bradetia.rest.client.data.model.DbEventTemplate;
import org.bradetia.rest.client.data.model.DbSourceTemplate;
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

public class DataClient extends AbstractClient<DataClient> {

    private static final Logger log = Logger.getLogger(DataClient.class);

    /**
     * Path prefix handed to the base constructor together with the service URI.
     */
    public static final String DATA_SERVICE_PATH_PREFIX = "/data/v";
    public static final String DATA_SERVICE_VERSION = "1";

    /**
     * Static factory that delegates to the inherited generic getInstance, passing DataClient.class
     * as the type token along with the URI and SSL configurator.
     */
    public static DataClient getInstance(URI serviceURI, SslConfigurator sslConfigurator) {
        return getInstance(DataClient.class, serviceURI, sslConfigurator);
    }

    public DataClient(URI serviceURI, SslConfigurator sslConfigurator) {
        super(serviceURI, DATA_SERVICE_PATH_PREFIX, DataDeserializationConfig.class,
            DataResourceCustomJsonProvider.class, sslConfigurator);

        // Probes the service right away by reading the dbs/ listing as a Resource and treating it
        // as a list; a null result becomes an empty list, so the loop below then does nothing.
        List<?> rsc = (List<?>) Optional.ofNullable(
            (List<?>) get("dbs/", Resource.class)
        ).orElse(
            Collections.emptyList()
        );

        // Only the first ProxyLink in the listing is used, because the break ends the scan;
        // entries of any other type are skipped.
        for (Object object : rsc) {

            if (object instanceof ProxyLink) {
                ProxyLink proxyLink = (ProxyLink) object;
                // Hands the link's source and this client to the inherited associate method.
                associate(proxyLink.getSource(), this);
                break;
            }
        }

        log.info("client created for DataService " + serviceURI);
    }

    public List<DbInstance> getDbInstances() {
        // Uses the raw List.class as the result type, so the element type depends on the JSON
        // mapping set up in the constructor.
        return get("dbs", List.class);
    }

    public DbInstance getDbInstance(String nameOrId) {
        // Joins nameOrId straight onto the path, so "db1" gives "dbs/db1".
        return get("dbs/"+nameOrId, DbInstance.class);
    }

    /**
     * Get all DbSource for the given DbId
     */
    public List<DbSource> getDbSources(String dbId) {
        // segment escapes each value, so a dbId of "a/b" stays a single path segment ("a%2Fb").
        URI query = UriBuilder.fromPath("dbs")
            .segment(dbId)
            .segment("sources")
            .build();

        // Sends an expand parameter with a single value of -1 through the parameter map; a null
        // answer becomes an empty list on return.
        List<DbSource> dbSources = get(query.toString(),
            CollectionsHelper.newMap(Pair.of("expand", new Object[] { -1 })),
            List.class
        );
        return Optional.ofNullable(dbSources).orElse(Collections.emptyList());
    }

    /**
     * Lists contexts at the service's top-level contexts path rather than under a db; a null
     * result becomes an empty list.
     */
    public List<DbContext> getDbContexts() {
        String queryStr =  UriBuilder.fromPath("contexts").toString();
        List<DbContext> dbcs = (List<DbContext>) Optional.ofNullable(
            get(queryStr, List.class)
        ).orElse(
            Collections.emptyList()
        );
        return dbcs;
    }

    /**
     * Same as the no-argument form but scoped to one db through the path dbs/{dbId}/contexts.
     */
    public List<DbContext> getDbContexts(String dbId) {
        String queryStr = UriBuilder.fromPath("dbs").segment(dbId, "contexts").toString();
        return (List<DbContext>) Optional.ofNullable(
            get(queryStr, List.class)
        ).orElse(
            Collections.emptyList()
        );
    }

    public DbContext getDbContext(String dbId, String contextName) {
        // A null dbId selects the top-level path: contextName "c" gives contexts/c, while dbId
        // "db1" gives dbs/db1/contexts/c.
        if (dbId == null) {
            String queryStr = UriBuilder.fromPath("contexts").segment(contextName).toString();
            return get(queryStr, DbContext.class);
        } else {
            String queryStr = UriBuilder
                .fromPath("dbs")
                .segment(dbId, "contexts", contextName)
                .toString();
            return get(queryStr, DbContext.class);
        }
    }

    /**
     * Create a new DbContext
     */
    public DbContext createDbContext(DbInstance dbi, String contextType, String contextName, String description) {

        // requireNonNull throws a NullPointerException before any request is made, which also
        // guards the dbi.getId() call below.
        DbContextTemplate dct = new DbContextTemplate(
            Objects.requireNonNull(dbi, "need a valid DbInstance to create context"),
            contextType,
            contextName,
            description
        );

        String queryStr = UriBuilder
            .fromPath("dbs")
            .segment(dbi.getId(), "contexts")
            .toString();

        // Creates the context by posting the template to dbs/{dbId}/contexts and reads the
        // response body as the new DbContext.
        DbContext dbc = post(queryStr, dct, DbContext.class, new DataSerializationConfig());
        return dbc;
    }

    public DbSource getDbSource(String dbId,  String rcid) {
        // Builds an absolute URI from getServiceUri() with the path dbs/{dbId}/sources/{rcid},
        // directly under the db and not under a context.
        return get(UriBuilder.fromUri(getServiceUri())
                .segment("dbs",dbId)
                .segment("sources",rcid)
                .build(),
            DbSource.class);
    }

    /**
     * Source lookup scoped to a context; both the db id and the context id come from dbContext.
     */
    public DbSource getDbSource(DbContext dbContext,  String rcid) {
        return get(UriBuilder.fromUri(getServiceUri())
                .segment("dbs",dbContext.getDbId())
                .segment("contexts",dbContext.getId())
                .segment("sources",rcid)
                .build(),
            DbSource.class);
    }

    public DbSource createDbSource(DbContext context, String description, String application, String applicationRevision, String revision) {
        // Checked before any request, so a null context raises an IllegalArgumentException instead
        // of failing later in getDbId.
        if (context == null) throw new IllegalArgumentException("given DbContext is null");

        DbSourceTemplate template = new DbSourceTemplate(
            context, description, revision, application, applicationRevision
        );

        String dbId = context.getDbId();
        String contextId = context.getId();

        // The source is posted under its context at dbs/{dbId}/contexts/{contextId}/sources.
        String queryStr = UriBuilder.fromPath("dbs").segment(dbId,"contexts", contextId, "sources").toString();

        return post(queryStr, template, DbSource.class, new DataSerializationConfig());
    }


    public List<DbExtent> getExtents(DbContext context) {
        // Extents live under a context's xtents segment; unlike getDbContexts, this result is not
        // checked for null.
        return get(UriBuilder.fromUri(getServiceUri())
                .segment("dbs", context.getDbId())
                .segment("contexts", context.getId())
                .segment("xtents")
                .build(),
            List.class);
    }

    public DbExtent getExtent(DbContext context, String typeName) {
        // typeName is used as given, whereas getObjectVersion(DbContext, POID) first maps a POID
        // type name through mapToDataType.
        return get(UriBuilder.fromUri(getServiceUri())
                .segment("dbs", context.getDbId())
                .segment("contexts", context.getId())
                .segment("xtents", typeName)
                .build(),
            DbExtent.class);
    }


    public List<DbObject> getObjects(DbExtent extent) {

        // Takes the db and context ids from the extent's context and adds expand=1 as a query
        // parameter.
        return get(UriBuilder.fromUri(getServiceUri())
                .segment("dbs")
                .segment(extent.getContext().getDbId())
                .segment("contexts")
                .segment(extent.getContext().getId())
                .segment("xtents")
                .segment(extent.getTypeName())
                .segment("o")
                .queryParam("expand", 1)
                .build(),
            List.class);
    }

    public DbObjectVersion getObject(DbExtent extent,String name) {

        // Uses the same path as getObjects plus the object name, and reads the answer as a
        // DbObjectVersion.
        return get(UriBuilder.fromUri(getServiceUri())
                .segment("dbs")
                .segment(extent.getContext().getDbId())
                .segment("contexts")
                .segment(extent.getContext().getId())
                .segment("xtents")
                .segment(extent.getTypeName())
                .segment("o")
                .segment(name)
                .queryParam("expand", 1)
                .build(),
            DbObjectVersion.class);
    }

    public DbObjectVersion getLatestObjectVersion(DbObject object) {

        // Stops at the object path, without the v segment or the expand parameter, and reads the
        // answer as a version.
        return get(UriBuilder.fromUri(getServiceUri())
                .segment("dbs")
                .segment(object.getContext().getDbId())
                .segment("contexts")
                .segment(object.getContext().getId())
                .segment("xtents")
                .segment(object.getTypeName())
                .segment("o")
                .segment(object.getName())
                .build(),
            DbObjectVersion.class);
    }

    public List<DbObjectVersion> getObjectVersions(DbObject object) {

        // The v segment lists every version of the object.
        return get(UriBuilder.fromUri(getServiceUri())
                .segment("dbs")
                .segment(object.getContext().getDbId())
                .segment("contexts")
                .segment(object.getContext().getId())
                .segment("xtents")
                .segment(object.getTypeName())
                .segment("o")
                .segment(object.getName())
                .segment("v")
                .build(),
            List.class);
    }

    public DbObjectVersion getObjectVersion(DbObject object, String source, TimeStamp version) {

        // The version segment joins the source and the version string with "$", so source "s1"
        // with version string "abc" gives "s1$abc"; a null version throws a NullPointerException
        // before any request.
        return get(UriBuilder.fromUri(getServiceUri())
                .segment("dbs")
                .segment(object.getContext().getDbId())
                .segment("contexts")
                .segment(object.getContext().getId())
                .segment("xtents")
                .segment(object.getTypeName())
                .segment("o")
                .segment(object.getName())
                .segment("v")
                .segment(source+"$"+version.getVersionString())
                .build(),
            DbObjectVersion.class);
    }

    /**
     * Returns null if the object version does not exist.
     */
    public DbObjectVersion getObjectVersion(DbContext dbc, POID poid) {

        try {
            // The extent segment is the POID's type name mapped by mapToDataType, and the last
            // segment is its vkey.
            return get(UriBuilder.fromUri(getServiceUri())
                    .segment("dbs")
                    .segment(dbc.getDbId())
                    .segment("contexts")
                    .segment(dbc.getId())
                    .segment("xtents")
                    .segment(IOTypeExtentRESTBased.mapToDataType(poid.getTypeName()))
                    .segment("o")
                    .segment(poid.getName())
                    .segment("v")
                    .segment(poid.getVkey())
                    .build(),
                DbObjectVersion.class);
        } catch (NotFoundException ex) {
            // A JAX-RS NotFoundException becomes null; any other failure still propagates to the
            // caller.
            return null;
        }
    }

    public <T extends BoundObjectInstance> DbObjectVersion<T> createObjectVersion(T object, DbContext context, DbSource source) {

        String dbId = context.getDbId();
        String contextId = context.getId();
        // The extent and object name come from the object itself: its API class name is mapped to
        // a data type and its name is taken from its POID.
        String xtent = IOTypeExtentRESTBased.mapToDataType(object.getAPIClassName());
        String name = object.getPOID().getName();

        URI requestURI = UriBuilder.fromUri(getServiceUri())
            .segment("dbs", dbId, "contexts", contextId, "xtents", xtent, "o", name)
            .build();

        try {
            // Passes READWRITE_ONLY set to true as a serializer filter option, alongside a fresh
            // DataSerializationConfig.
            return post(requestURI, object, DbObjectVersion.class,
                new DataSerializationConfig(),
                CollectionsHelper.newMap(
                    Pair.of(ResourceSerializer.FilterExpressionType.READWRITE_ONLY, true)
                )
            );
        } catch (RuntimeException ex) {
            // Logs the target URI with the error, then rethrows the same exception so the caller
            // still sees the original failure.
            log.error("while posting to " + requestURI, ex);
            throw ex;
        }
    }

    public DbEventLog getEventLog(DbContext dbContext, String evlName) {

        // The log name is the last path segment under logs.
        return get(
            UriBuilder.fromUri(getServiceUri())
                .segment("dbs", dbContext.getDbId())
                .segment("contexts", dbContext.getId())
                .segment("logs", evlName)
                .build(),
            DbEventLog.class
        );
    }

    public List<DbEventLog> getEventLogs(DbContext dbContext) {

        return get(
            UriBuilder.fromUri(getServiceUri())
                .segment("dbs", dbContext.getDbId())
                .segment("contexts", dbContext.getId())
                .segment("logs")
                .build(),
            List.class
        );
    }


    public DbEventLog createEventLog(DbEventLogTemplate dbEvLogTempl) {
        // The new log's name is already part of the target path (logs/{name}), and the template is
        // also sent as the body.
        return post(
            UriBuilder.fromUri(getServiceUri())
                .segment("dbs", dbEvLogTempl.getContext().getDbId())
                .segment("contexts", dbEvLogTempl.getContext().getId())
                .segment("logs", dbEvLogTempl.getName())
                .build(),
            dbEvLogTempl,
            DbEventLog.class,
            new DataSerializationConfig()
        );
    }

    public DbEvent getDbEvent(DbContext dbContext, POID eventPOID) {

        // The logs segment is the event POID's type name, and the ev segment is its full id.
        return get(
            UriBuilder.fromUri(getServiceUri())
                .segment("dbs", dbContext.getDbId())
                .segment("contexts", dbContext.getId())
                .segment("logs", eventPOID.getTypeName() )
                .segment("ev", eventPOID.getFullID())
                .build(),
            DbEvent.class
        );
    }

    public DbEvent createEvent(DbEventTemplate dbEvTempl) {

        // Posts to the ev collection of the template's event log with no event id in the path; the
        // db and context ids are reached through the log's context.
        return post(
            UriBuilder.fromUri(getServiceUri())
                .segment("dbs", dbEvTempl.getDbEventLog().getContext().getDbId())
                .segment("contexts", dbEvTempl.getDbEventLog().getContext().getId())
                .segment("logs", dbEvTempl.getDbEventLog().getName())
                .segment("ev")
                .build(),
            dbEvTempl,
            DbEvent.class,
            new DataSerializationConfig()
        );
    }


    public DbQueryResult queryObjectVersions(DbEntry dbEntry, DbQuery query) {
        // The base URI is the entry's own URI rather than the service URI, with q appended to it.
        return post(
            UriBuilder.fromUri(dbEntry.getURI())
                .segment("q")
                .build(),
            query,
            DbQueryResult.class,
            new DataSerializationConfig()
        );
    }

    public DbObjectVersion activate(DbObjectVersion dbObjectVersion) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public DbObjectVersion retire(DbSource source, DbObjectVersion dbObjectVersion) {

        // Posts the DbSource as the body to the version's own path (.../v/{vkey}); unlike the
        // create calls, no DataSerializationConfig is passed.
        return post(
            UriBuilder.fromUri(getServiceUri())
                .segment("dbs", dbObjectVersion.getContext().getDbId())
                .segment("contexts", dbObjectVersion.getContext().getId())
                .segment("xtents")
                .segment(dbObjectVersion.getTypeName())
                .segment("o")
                .segment(dbObjectVersion.getName())
                .segment("v")
                .segment(dbObjectVersion.getVKey())
                .build(),
            source,
            DbObjectVersion.class
        );
    }


}
