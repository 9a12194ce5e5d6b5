/*
 * Turns a JSON data set from the data REST service into client-side model objects while a
 * ResourceDeserializer walks it, by mapping type names to classes and building or looking up each
 * entity. setUp checks the root entry's _meta.self, and when it contains "/v/" it creates
 * currentTopLevelDbov, a version object for the whole result. createPOJO and
 * customizedDeserializationProcess build or look up database entities from their data and meta
 * nodes. createProxy and getProxyFactory create lazy references, and bound-object proxies share an
 * object set that loads through that version's context. createObjectInstance places bound objects
 * in an object set tied to the root. postDeserializationHook then wraps the root in the version
 * object and stores it in the cache map.
 */
package org.bradetia.rest.client.data;

import com.fasterxml.jackson.databind.JsonNode;
import lombok.SneakyThrows;
import com.fasterxml.jackson.databind.node.TextNode;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Principal;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.BindingFactory;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.ErmFactory;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.IOEObjectLoader;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.directory.NoSuchConnectionException;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.State;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.directory.schema.Context;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectLoader;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.jeb.ObjectSetRegistry;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.ProjectWorkingSet;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.BoundObjectInstanceProxyFactory;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.base.mapping.deserialization.ProxyFactory;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.data.model.DbContextClientImpl;
import org.bradetia.rest.client.data.model.DbContextClientProxy;
import org.bradetia.rest.client.data.model.DbContextTemplate;
import org.bradetia.rest.client.data.model.DbEventClientImpl;
import org.bradetia.rest.client.data.model.DbEventClientProxy;
import org.bradetia.rest.client.data.model.DbEventLogClientImpl;
import org.bradetia.rest.client.data.model.DbEventLogTemplate;
import org.bradetia.rest.client.data.model.DbEventTemplate;
import org.bradetia.rest.client.data.model.DbExtentClientImpl;
import org.bradetia.rest.client.data.model.DbExtentClientProxy;
import org.bradetia.rest.client.data.model.DbInstanceClientImpl;
import org.bradetia.rest.client.data.model.DbInstanceClientProxy;
import org.bradetia.rest.client.data.model.DbObjectClientImpl;
import org.bradetia.rest.client.data.model.DbObjectClientProxy;
import org.bradetia.rest.client.data.model.DbObjectVersionClientImpl;
import org.bradetia.rest.client.data.model.DbQueryResultImpl;
import org.bradetia.rest.client.data.model.DbSourceClientImpl;
import org.bradetia.rest.client.data.model.DbSourceClientProxy;
import org.bradetia.rest.client.data.model.DbSourceTemplate;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbEvent;
import org.bradetia.rest.model.data.DbEventLog;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.data.DbObjectVersion;
import org.bradetia.rest.model.data.DbQuery;
import org.bradetia.rest.model.data.DbQueryResult;
import org.bradetia.rest.model.data.DbSource;
import org.bradetia.util.Assertions;
import org.bradetia.util.DateHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

/**
 * Only setUp assigns currentTopLevelDbov, so getProxyFactory and createObjectInstance see it only
 * after setUp has run; postDeserializationHook finishes it.
 */
public class DataDeserializationConfig extends DefaultDeserializationConfig {
    private static final Logger log = Logger.getLogger(DataDeserializationConfig.class);
    /**
     * Only MODE.CLIENT makes setUp look for a versioned top-level object; in any other mode
     * currentTopLevelDbov stays null.
     */
    private final ResourceWrapper.MODE mode;
    /**
     * Empty until the first bound-object proxy factory needs an object set; updateAndGet returns
     * an existing value unchanged, so the first registry stored here is kept for later factories.
     */
    private final AtomicReference<ObjectSetRegistry> proxyOSR;
    /**
     * Null unless the root's self URI is versioned; when set, it supplies the context for proxy
     * loading and the project working set for the root's object set.
     */
    private DbObjectVersionClientImpl currentTopLevelDbov;

    /**
     * Defaults to client mode.
     */
    public DataDeserializationConfig(ResourceDeserializer deserializer, JsonNode jsonDataSetNode, String self) {
        this(deserializer, jsonDataSetNode, self, ResourceWrapper.MODE.CLIENT);
    }

    /**
     * Lets subclasses choose a mode other than CLIENT.
     */
    protected DataDeserializationConfig(ResourceDeserializer deserializer, JsonNode jsonDataSetNode, String self, ResourceWrapper.MODE mode) {
        super(deserializer, jsonDataSetNode);
        this.mode = mode;
        this.proxyOSR = new AtomicReference<>();
        // use a customized Json provider
        setCustomJsonProvider(new DataResourceCustomJsonProvider());
    }

    @Override
    public Class getClass(String type) {
        // The check runs before the switch, because switching on a null String would throw
        // NullPointerException instead of this assertion message.
        Assertions.isTrue("type must be non-empty", StringHelper.isNotEmpty(type));
        switch (type) {
            case "DbInstance":
                return DbInstanceClientImpl.class;
            case "DbContextTemplate":
                return DbContextTemplate.class;
            case "DbContext":
                return DbContextClientImpl.class;
            case "DbSourceTemplate":
                return DbSourceTemplate.class;
            case "DbSource":
                return DbSourceClientImpl.class;
            case "DbExtent":
                return DbExtentClientImpl.class;
            case "DbObject":
                return DbObjectClientImpl.class;
            case "DbObjectVersion":
                return DbObjectVersionClientImpl.class;
            case "DbEventLogTemplate":
                return DbEventLogTemplate.class;
            case "DbEventLog":
                return DbEventLogClientImpl.class;
            case "DbEventTemplate":
                return DbEventTemplate.class;
            case "DbEvent":
                return DbEventClientImpl.class;
            case "StateDefinition":
                return StateDefinition.class;
            case "DbQuery":
                return DbQuery.class;
            case "DbQueryResult":
                return DbQueryResultImpl.class;
            case "String":
                return String.class;
            default:
                break;
        }
        // Names with no switch entry are loaded by reflection; a name like "X" resolves to
        // "org.bradetia.binding.erm.X".
        try {
            if (type.contains(".")) {
                // this is already a full path
                return Class.forName(type);
            }
            return Class.forName("org.bradetia.binding.erm." + type);
        } catch (ClassNotFoundException ex) {
            // A class that cannot be loaded becomes an unchecked IllegalStateException that keeps
            // the original cause.
            throw new IllegalStateException("cannot lookup class " + type, ex);
        }
    }

    /**
     * Maps the Db* names that have client proxies to those proxies, and sends every other name to
     * the superclass prefixed with ErmFactory's package name. Unlike getClass, it adds this prefix
     * even when the name already contains a dot.
     */
    @Override
    public Class getProxyClass(String type) {
        switch (type) {
            case "DbInstance":
                return DbInstanceClientProxy.class;
            case "DbContext":
                return DbContextClientProxy.class;
            case "DbExtent":
                return DbExtentClientProxy.class;
            case "DbObject":
                return DbObjectClientProxy.class;
            case "DbSource":
                return DbSourceClientProxy.class;
            case "DbEvent":
                return DbEventClientProxy.class;
            // DbObjectVersion has no separate proxy class, so the Impl class is returned.
            case "DbObjectVersion":
                // the Impl class serves as its own proxy
                return DbObjectVersionClientImpl.class;
            default:
                break;
        }
        return super.getProxyClass(ErmFactory.class.getPackage().getName() + "." + type);
    }

    /**
     * Builds a lazy reference from a _meta node: proxy class from "type", URI from "self", id from
     * "id" or from the URI, database from "source", and an optional "timestamp". The proxy comes
     * from the factory that getProxyFactory chooses for the class, so bound-object proxies share
     * the proxy object set.
     */
    @Override
    public Object createProxy(JsonNode metaNode) {
        // get proxy type
        String typeName = metaNode.get("type").asText();
        // A meta node without "type" fails here with NullPointerException, because get returns
        // null.
        Class type = getProxyClass(typeName);
        // get self href
        URI href = null;
        JsonNode val = metaNode.get("self");
        // A missing "self" key is an error, but an empty "self" value is accepted and gives a null
        // href.
        if (val == null) {
            throw new IllegalStateException("proxy node without 'self' information");
        }
        try {
            String hrefStr = val.asText();
            href = StringHelper.isNullOrEmpty(hrefStr) ? null : new URI(hrefStr);
        } catch (NullPointerException ex) {
            throw new IllegalArgumentException("cannot create a proxy reference: missing 'self' property in meta node");
        } catch (URISyntaxException ex) {
            throw new IllegalArgumentException("cannot create a proxy reference: 'self' property of meta node is not a valid URI", ex);

        }
        // get proxy id
        String id = metaNode.get("id").asText();
        // DbObjects and non-Db types take their id from the self URI (object id, else event id)
        if (typeName.startsWith(DbObject.class.getSimpleName())
                || !typeName.startsWith("Db")) {
            // The prefix test also matches "DbObjectVersion", while names such as
            // "StateDefinition" pass because they do not start with "Db". The object id takes
            // precedence over the event id, and when the URI has neither, the id from the meta
            // node is kept.
            DataSelfURI dsURI = new DataSelfURI(href);
            if (dsURI.getObjectId() != null) {
                id = dsURI.getObjectId();
            } else if (dsURI.getEventId() != null) {
                id = dsURI.getEventId();
            }
        }
        // get proxy source, hence the database the entity belongs to
        String source = metaNode.get("source").asText();
        // get proxy timestamp (when existing)
        Instant timestamp = Optional.ofNullable(metaNode.get("timestamp"))
                .map(JsonNode::asText).map(Instant::parse).orElse(null);
        // The timestamp must be ISO-8601 instant text for Instant.parse; a missing key gives null,
        // and malformed text throws DateTimeParseException.
        return getProxyFactory(type).getProxy(href, source, type, id, timestamp);
    }

    @Override
    public ProxyFactory getProxyFactory(Class type) {
        // Only bound-object types get the shared proxy object set; all other types use the
        // superclass factory unchanged.
        if (BoundObjectInstance.class.isAssignableFrom(type)) {
            BoundObjectInstanceProxyFactory factory = BoundObjectInstanceProxyFactory.getInstance(type);
            // An object set is attached only if this type's factory has none yet, so a factory
            // that is already set up keeps its set.
            if (factory.getObjectSet() == null) {
                // lazily create a dedicated registry for proxies and use its default object set
                ObjectSet os = proxyOSR.updateAndGet((o) -> Optional.ofNullable(o).orElse(ObjectSetRegistry.getInstance("DataDeserializationConfig - proxies " + Instant.now()))).getDefaultObjectSet();
                // load objects through the context of the current top-level object version
                if (os.getObjectLoader() == null && currentTopLevelDbov != null) {
                    // A loader is installed only if the set has none and a top-level version
                    // exists. It reaches the information directory through that version's context
                    // and object manager, so proxies can be resolved against the same directory.
                    ObjectManager om = currentTopLevelDbov.getContext().getObjectManager();
                    InformationDirectory infoDir = om.getContext().getInfoDir();
                    ObjectLoader ol = new IOEObjectLoader(infoDir);
                    os.setObjectLoader(ol);
                }
                factory.setObjectSet(os);
            }
            return factory;
        }
        return super.getProxyFactory(type);
    }

    @Override
    @SneakyThrows
    public Pair<Object, Map<String, Field>> createPOJO(Class<?> targetClass, String id, JsonNode meta) {
        // The entry for this id in the data set; branches that read it throw NullPointerException
        // when the id has no entry.
        JsonNode data = getJsonDataSetNode().get(id);
        Map<String, Field> constructorParameters;

        // The DbInstance id and baseEntry come from the data node and the server URI from meta
        // "self"; a missing or unparseable self gives IllegalArgumentException.
        if (DbInstance.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            String dbid = data.get("id").asText();
            String baseEntry = data.get("baseEntry").asText();
            URI serverURI = Optional.ofNullable(meta.get("self")).map((s) -> {
                try {
                    return new URI(s.asText());
                } catch (URISyntaxException ex) {
                    throw new IllegalArgumentException("invalid URI for DbInstance: " + s, ex);
                }
            }).orElseThrow(() -> new IllegalArgumentException("missing URI for DbInstance " + dbid));
            return Pair.of(DbInstanceClientImpl.of(serverURI, dbid, baseEntry), constructorParameters);
        }
        // Each template check comes before its entity check, so a class assignable to both takes
        // the template path. The id is left null, and absent values become null through the
        // Optional chains.
        if (DbSourceTemplate.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            Map<String, Object> constructorParameterValues = getConstructorParameterValues(id, constructorParameters, targetClass);
            return Pair.of(new DbSourceTemplate(
                    null, // id
                    Optional.ofNullable(constructorParameterValues.get("description")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("revision")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("application")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("applicationRevision")).map(Object::toString).orElse(null)
            ), constructorParameters);
        }
        // The creation and modification times are read from meta first and from the data node
        // second; if both lack a key, asText on null throws NullPointerException.
        if (DbSource.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            String srcid = data.get("id").asText();
            JsonNode createdNode = meta.get("created");
            if (createdNode == null) {
                // fall back to the data node
                createdNode = data.get("created");
            }
            JsonNode modifiedNode = meta.get("modified");
            if (modifiedNode == null) {
                modifiedNode = data.get("modified");
            }
            Instant created = Instant.parse(createdNode.asText());
            Instant modified = Instant.parse(modifiedNode.asText());
            DbSourceClientImpl dbSource = DbSourceClientImpl.of(srcid);
            dbSource.setCreated(created);
            dbSource.setModified(modified);
            return Pair.of(dbSource, constructorParameters);
        }
        if (DbContextTemplate.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            Map<String, Object> constructorParameterValues = getConstructorParameterValues(id, constructorParameters, targetClass);
            return Pair.of(new DbContextTemplate(
                    null, // id
                    Optional.ofNullable(constructorParameterValues.get("contextType")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("contextName")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("description")).map(Object::toString).orElse(null)
            ), constructorParameters);
        }
        if (DbContext.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            String ctxid = data.get("id").asText();
            String self = meta.get("self").asText();
            DbInstanceClientImpl dbi;
            // extract the DbInstance id from the context URI
            Optional<String> dbId = StringHelper.matchGroup(self, ".+/dbs/([\\dabcdef]+)/contexts/.+", 1);
            Instant created = Instant.parse(meta.get("created").asText());
            Instant modified = Instant.parse(meta.get("modified").asText());
            // A self ending in "/dbs/0f3a/contexts/c1" gives dbId "0f3a". The pattern accepts only
            // digits and lowercase a to f, so an id with other characters reaches the
            // IllegalStateException below.
            if (dbId.isPresent()) {
                // look up an already known DbInstance
                dbi = DbInstanceClientImpl.lookup(dbId.get());
                if (dbi == null) {
                    // do it the hard way: resolve the DbInstance through a proxy built from the context URI
                    int prefixIndex = self.indexOf("/data/");
                    // Only the part from "/data/" onward has repeated slashes collapsed, so a "//"
                    // earlier in the URI, such as after a scheme, is kept. Example:
                    // "p/data//dbs/0f3a/contexts/c" gives "p/data/dbs/0f3a". A self without
                    // "/data/" makes indexOf return -1, and substring then throws
                    // StringIndexOutOfBoundsException.
                    String dbiRef = self.substring(0, prefixIndex)
                            + self.substring(prefixIndex, self.indexOf("/contexts/")).replaceAll("/{2,}", "/");
                    try {
                        URI href = new URI(dbiRef);
                        String source = meta.get("source").asText();
                        ProxyFactory proxyFactory = getProxyFactory(DbInstance.class);
                        // The proxy is created without a timestamp and resolved at once, because
                        // the context needs a real DbInstanceClientImpl to register with.
                        DbInstanceClientProxy dbiProxy = (DbInstanceClientProxy) proxyFactory.getProxy(href, source, DbInstanceClientProxy.class, dbId.get(), null);
                        dbi = (DbInstanceClientImpl) dbiProxy.resolve();
                        if (dbi == null) {
                            throw new IllegalStateException("cannot resolve DbInstance " + dbId.get() + " from " + href);
                        }
                    } catch (URISyntaxException ex) {
                        throw new IllegalArgumentException("cannot convert DbInstance reference " + dbiRef + " to a valid URI", ex);
                    }
                }
                // The context is keyed by a DataSelfURI that holds only the instance and the
                // context id; the remaining components are null.
                DbContextClientImpl dbc = DbContextClientImpl.of(new DataSelfURI(dbi, ctxid, null, null, null, null));
                dbc.setCreated(created);
                dbc.setModified(modified);
                // register the context with its DbInstance
                dbi.addContext(dbc);
                return Pair.of(dbc, constructorParameters);
            } else {
                throw new IllegalStateException("cannot determine DbInstance from context URI " + self);
            }
        }
        if (DbExtent.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            // Unlike the DbSource and DbInstance branches, the extent id comes from the meta node
            // and not from the data node.
            String xid = meta.get("id").asText();
            Instant created = Instant.parse(meta.get("created").asText());
            Instant modified = Instant.parse(meta.get("modified").asText());
            DbExtentClientImpl dbe = DbExtentClientImpl.of(xid);
            dbe.setCreated(created);
            dbe.setModified(modified);
            return Pair.of(dbe, constructorParameters);
        }
        // Each value is cast to the type the constructor expects; a value of another type throws
        // ClassCastException, and an absent one becomes null.
        if (DbEventLogTemplate.class.isAssignableFrom(targetClass)) {
            // nothing special
            constructorParameters = getConstructorParameters(targetClass);
            Map<String, Object> constructorParameterValues = getConstructorParameterValues(id, constructorParameters, targetClass);
            return Pair.of(new DbEventLogTemplate(
                    Optional.ofNullable(constructorParameterValues.get("context")).map(DbContext.class::cast).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("eventType")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("description")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("stateDefinitions")).map(Map.class::cast).orElse(null)
            ), constructorParameters);
        }
        if (DbEventLog.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            String evlId = meta.get("id").asText();
            String self = meta.get("self").asText();
            Instant created = Instant.parse(meta.get("created").asText());
            Instant modified = Instant.parse(meta.get("modified").asText());
            DbEventLogClientImpl dbEvl = DbEventLogClientImpl.of(DataSelfURI.parse(meta.get("self").asText()));
            DataSelfURI dataSelfURI = DataSelfURI.parse(self);
            // The event log gets a context proxy made from the context part of its own self URI,
            // so the context is not resolved while the log is deserialized.
            DbContextClientProxy dbContext = new DbContextClientProxy(new DataSelfURI(dataSelfURI.getContextURI()), null, dataSelfURI.getContextId(), null);
            dbEvl.setContext(dbContext);
            dbEvl.setCreated(created);
            dbEvl.setModified(modified);
            return Pair.of(dbEvl, constructorParameters);
        }
        if (DbEventTemplate.class.isAssignableFrom(targetClass)) {
            // nothing special
            constructorParameters = getConstructorParameters(targetClass);
            Map<String, Object> constructorParameterValues = getConstructorParameterValues(id, constructorParameters, targetClass);
            // The same cast rules as for the event-log template apply: timeStamp must already be a
            // TimeStamp, priority a Priority, initiator a Principal and targets a Collection.
            Pair<Object, Map<String, Field>> pair = Pair.of(new DbEventTemplate(
                    Optional.ofNullable(constructorParameterValues.get("eventType")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("timeStamp")).map(TimeStamp.class::cast).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("stateName")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("stateValues")).map(Map.class::cast).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("priority")).map(Priority.class::cast).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("source")).map(Object::toString).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("initiator")).map(Principal.class::cast).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("targets")).map(Collection.class::cast).orElse(null),
                    Optional.ofNullable(constructorParameterValues.get("digest")).map(Object::toString).orElse(null)
            ), constructorParameters);
            return pair;
        }
        if (DbEvent.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            String evid = meta.get("id").asText();
            Instant created = Instant.parse(meta.get("created").asText());
            Instant modified = Instant.parse(meta.get("modified").asText());
            // The event is keyed by its parsed self URI; the meta "id" is read but not used to
            // build it.
            DbEventClientImpl dbEvent = DbEventClientImpl.of(DataSelfURI.parse(meta.get("self").asText()));
            dbEvent.setCreated(created);
            dbEvent.setModified(modified);
            return Pair.of(dbEvent, constructorParameters);
        }
        if (DbObject.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            String oid = meta.get("id").asText();
            // the type name is the extent id of the self URI
            String typeName = DataSelfURI.parse(meta.get("self").asText()).getExtentId();
            Instant created = Instant.parse(meta.get("created").asText());
            Instant modified = Instant.parse(meta.get("modified").asText());
            DbObjectClientImpl dbo = DbObjectClientImpl.of(typeName, oid);
            dbo.setCreated(created);
            dbo.setModified(modified);
            return Pair.of(dbo, constructorParameters);
        }
        if (DbObjectVersion.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            // These values come from the entry's own _meta and not from the meta argument. The
            // source has '-' turned into '+' and '_' into '/', so "a-b_c" becomes "a+b/c".
            String source = data.get("_meta").get("source").asText().replace('-','+').replace('_', '/');
            // The type gets a leading dot, so "Foo" becomes ".Foo" in the POID.
            String type = "." + data.get("_meta").get("type").asText();
            String name = data.get("_meta").get("id").asText();
            String ts = data.get("_meta").get("timestamp").asText();
            // A null meta argument or missing keys leave the creation and modification times null,
            // but the _meta timestamp read above is required.
            Instant created = Optional.ofNullable(meta).map((m) -> m.get("created"))
                .map(JsonNode::asText).map(Instant::parse).orElse(null);
            Instant modified = Optional.ofNullable(meta).map((m) -> m.get("modified"))
                .map(JsonNode::asText).map(Instant::parse).orElse(null);
            // The object version is identified by the full POID id built from source, type, name
            // and the timestamp converted to a TimeStamp.
            String poid = new POID(source, type, name, DateHelper.toTimeStamp(Instant.parse(ts))).getFullID();
            DbObjectVersionClientImpl dbov = DbObjectVersionClientImpl.of(poid);
            dbov.setCreated(created);
            dbov.setModified(modified);
            return Pair.of(dbov, constructorParameters);
        }
        if (DbQueryResult.class.isAssignableFrom(targetClass)) {
            constructorParameters = getConstructorParameters(targetClass);
            String timestamp = data.get("timestamp").asText();
            // A query result is keyed by the data-set id passed in, not by an id inside the data.
            DbQueryResult dbqr = DbQueryResultImpl.of(id, DateHelper.toTimeStamp(Instant.parse(timestamp)));
            return Pair.of(dbqr, constructorParameters);
        }
        // Both branches only log, so StateDefinition and every other unmatched class are built by
        // the superclass.
        if (StateDefinition.class.isAssignableFrom(targetClass)) {
            log.debug("stop");
        } else {
            log.debug("stop");
        }
        return super.createPOJO(targetClass, id, meta);
    }

    /**
     * Called with a JSON node and the class being built; a non-null result is used instead of
     * normal deserialization. For client implementation classes it returns the instance already
     * registered under the id or self URI. It builds StateDefinition and State objects directly
     * from the node, and for DbSourceClientImpl and unmatched classes it hands the work to the
     * superclass.
     */
    @Override
    public Object customizedDeserializationProcess(Object enclosingObject, JsonNode node, Class targetClass) {
        // meta is null when the node has no _meta; the branches that call meta.get then throw
        // NullPointerException.
        JsonNode meta = Objects.requireNonNull(node, "node must be non-null").get("_meta");
        Objects.requireNonNull(targetClass, "targetClass must be non-null");
        if (DbInstanceClientImpl.class.isAssignableFrom(targetClass)) {
            // check the ID
            String id = meta.get("id").asText();
            DbInstanceClientImpl dbi = DbInstanceClientImpl.lookup(id);
            return dbi;
        }
        if (DbSourceTemplate.class.isAssignableFrom(targetClass)) {
            // don't do anything here
            // the constructor parameters are consumed later on.
            return null;
        }
        if (DbSourceClientImpl.class.isAssignableFrom(targetClass)) {
            // check the ID
            String id = meta.get("id").asText();
            // The lookup result is discarded here, and control continues past the chain to the
            // superclass.
            DbSourceClientImpl.lookup(id);
        } else if (DbContextClientImpl.class.isAssignableFrom(targetClass)) {
            // check the ID
            String id = meta.get("id").asText();
            DbContextClientImpl dbc = DbContextClientImpl.lookup(DataSelfURI.parse(meta.get("self").asText()));
            return dbc;
        } else if (DbExtentClientImpl.class.isAssignableFrom(targetClass)) {
            // check the ID
            String id = meta.get("id").asText();
            DbExtentClientImpl dbe = DbExtentClientImpl.lookup(id);
            return dbe;
        } else if (DbEventLogClientImpl.class.isAssignableFrom(targetClass)) {
            // check the ID
            String id = meta.get("id").asText();
            DbEventLogClientImpl dbEvl = DbEventLogClientImpl.lookup(DataSelfURI.parse(meta.get("self").asText()));
            return dbEvl;
        } else if (DbObjectClientImpl.class.isAssignableFrom(targetClass)) {
            // check the ID
            String id = meta.get("id").asText();
            DbObjectClientImpl dbo = DbObjectClientImpl.lookup(id);
            return dbo;
        } else if (DbObjectVersionClientImpl.class.isAssignableFrom(targetClass)) {
            // check the ID
            String id = node.path("_meta").path("id").asText();
            if (StringHelper.isNullOrEmpty(id)) {
                // nothing to look up without an id
                return null;
            }
            DbObjectVersionClientImpl dbov = DbObjectVersionClientImpl.lookup(id);
            return dbov;
        } else if (StateDefinition.class.isAssignableFrom(targetClass)) {
            // Accepts either a bare value such as "open" or an object such as {"name":"open"};
            // asText(null) yields null when "name" is absent.
            String name = node.isValueNode()?node.asText():node.path("name").asText(null);
            if (StringHelper.isNullOrEmpty(name)) {
                throw new IllegalArgumentException("StateDefinition with missing name " + node);
            }
            String description = node.path("description").asText(null);
            // The enclosing object decides the result: a Map gets a name/template pair, an
            // EventCategory gets a StateDefinition bound to it, and anything else is rejected.
            if (enclosingObject instanceof Map) {
                // inside a map, return the name together with a template
                return Pair.of(name, new DbEventTemplate.StateDefinitionTemplate(name, description));
            } else if (enclosingObject instanceof EventCategory) {
                    EventCategory ec = (EventCategory) enclosingObject;
                    return new StateDefinition(ec, name, description);
            } else {
                throw new UnsupportedOperationException("unknown construction path for StateDefinition");
            }
        } else if (State.class.isAssignableFrom(targetClass)) {
            String name = node.path("name").asText(null);
            if (StringHelper.isNullOrEmpty(name)) {
                throw new IllegalArgumentException("State with missing name " + node);
            }
            JsonNode valuesNode = node.path("values");
            // a map is passed only if the values node is present; its values are not taken into account here
            Map<String, ?> values;
            // Example: {"name":"s","values":{"a":1}} passes an empty map, while {"name":"s"}
            // passes null.
            if (valuesNode.isMissingNode()) {
                values = null;
            } else {
                values = new HashMap<>();
            }
            // The enclosing object must be an EventCategory; any other object throws
            // ClassCastException.
            EventCategory ec = (EventCategory) enclosingObject;
            return ec.createState(name, values);
        }
        return super.customizedDeserializationProcess(enclosingObject, node, targetClass);
    }

    @Override
    public Object getFieldValue(Class itemClazz, JsonNode fieldNode) {
        // A DbInstance field given as a plain text node is resolved by looking up the registered
        // instance with that id; other nodes go to the superclass.
        if (DbInstance.class.isAssignableFrom(itemClazz) && fieldNode instanceof TextNode) {
            // a text node carries the DbInstance id
            return fieldNode.isMissingNode() ? null : DbInstanceClientImpl.lookup(fieldNode.asText());
        }
        return super.getFieldValue(itemClazz, fieldNode);
    }

    /**
     * Returns the first object in the connected registry that matches the POID. When there is
     * none, it creates a bound object in an object set tied to the root. The root object itself,
     * while no root is recorded, gets a new REPLICA object set from the project working set. Every
     * other object joins the set of the root that is recorded or cached. The first call for the
     * root fixes the set that later objects share.
     */
    @Override
    public <T extends ObjectInstance> T createObjectInstance(String source, Class<T> type, String name, TimeStamp vts) {
        // perform all sanity checks first
        Class<? extends InformationObject> checkedType
                = (Class) Assertions.check("type " + type.getName() + " is not compatible with an InformationObject",
                        () -> (ObjectInstance.class.isAssignableFrom(type)) ? type : null);

        // find the current ontology
        InformationServer.InformationServerRegistry isr = InformationServer.InformationServerRegistry.getCurrentRegistry();

        // lookup for an existing object
        ObjectSetRegistry osr = isr.getConnectedOSRegistry();
        // The POID uses the full class name and the version string of vts, or null when vts is
        // null.
        List<EarlyBoundObject> matchingObjects = osr.lookupAll(new POID(source, type.getName(), name, Optional.ofNullable(vts).map(TimeStamp::getVersionString).orElse(null)));
        if (matchingObjects.isEmpty()) {
            String rootId = getDeserializer().getExecCtx().getRootId();
            Object rootObj = getDeserializer().getExecCtx().getRootObject();
            boolean startCluster = false;
            ObjectSet os;
            if (rootObj == null) {
                // A name that equals the root id while no root object is recorded means the object
                // being created is the root itself.
                if (rootId != null && name.equals(rootId)) {
                    // the root object itself: create a replica object set for it
                    ProjectWorkingSet pws;
                    if (currentTopLevelDbov == null) {
                        // find the context from the source id
                        try {
                            // Without a top-level version, the source id must map to exactly one
                            // context in the current registry; zero or several contexts are
                            // rejected.
                            Set<Context> contexts = InformationDirectory.findContextsByRCID(isr.getId(), source);
                            if (contexts.isEmpty()) {
                                throw new IllegalStateException("no context associated with source id " + source);
                            } else if (contexts.size() > 1) {
                                throw new IllegalStateException("unexpected: multiple contexts found for source id " + source + ", " + contexts);
                            }
                            ObjectManager om = ObjectManager.getInstance(contexts.iterator().next());
                            pws = om.getProjectWorkingSet();
                        } catch (NoEntryFoundException | NoSuchConnectionException ex) {
                            throw new IllegalArgumentException("specified source id " + source + " is not registered");
                        }
                    } else {
                        pws = currentTopLevelDbov.getContext().getObjectManager().getProjectWorkingSet();
                    }
                    // The second argument combines the type's simple name and the object name, for
                    // example "Foo_n1_" for type Foo and name n1.
                    os = pws.createObjectSet("TGEB", checkedType.getSimpleName() + "_" + name + "_", ObjectSet.OpMode.REPLICA);
                    startCluster = true;
                } else {
                    // check the top-level object
                    if (rootId == null) {
                        throw new IllegalStateException("unexpected: no root object info");
                    }
                    // The root was not recorded in the execution context, so it is taken from the
                    // cache map, and it must be a bound object to provide an object set.
                    rootObj = getDeserializer().getExecCtx().getCacheMap().get(rootId);
                    if (!(rootObj instanceof BoundObjectInstance)) {
                        throw new IllegalStateException("unexpected: no root object named " + rootId + " found");
                    }
                    os = ((BoundObjectInstance) rootObj).getObjectSet();
                }
            } else {
                // A recorded root must be a BoundObjectInstance, or this cast throws
                // ClassCastException.
                os = ((BoundObjectInstance) rootObj).getObjectSet();
            }
            BoundObjectInstance obj = BindingFactory.create(checkedType, os, source, name, Optional.ofNullable(vts).map(TimeStamp::getVersionString).orElse(null));
            // special case for root object
            if (startCluster) {
                // The root is the only key of its new set. Recording it as the root object makes
                // later calls take the recorded-root branch and share this set.
                os.setKeySet(Collections.singleton(obj));
                getDeserializer().getExecCtx().setRootObject(obj);
            }
            return (T) obj;
        }
        // When several objects match, only the first one the registry returns is used.
        return (T) matchingObjects.iterator().next();
    }

    @Override
    public void setObjectInstanceField(AttributeAccessor object, Class type, String fieldName, Object fieldValue) throws IllegalStateException {
        // Fields that are not writable are skipped without an error, so read-only attributes in
        // the JSON are ignored.
        if (object.isWritable(fieldName)) {
            super.setObjectInstanceField(object, type, fieldName, fieldValue);
        }
    }

    @Override
    public void setUp() {
        super.setUp();
        if (mode == ResourceWrapper.MODE.CLIENT) {
            // the top-level object is treated as a versioned object when its self URI contains "/v/"
            String rootId = getDeserializer().getExecCtx().getRootId();
            // A missing data set, root entry or _meta leaves meta null, and then no version object
            // is created.
            JsonNode meta = Optional.ofNullable(getJsonDataSetNode()).map((j) -> j.get(rootId))
                    .map((j2) -> j2.get("_meta")).orElse(null);
            JsonNode self = Optional.ofNullable(meta).map((j3) -> j3.get("self"))
                .orElse(null);
            // Example: a self containing ".../v/..." marks the top-level entity as versioned; any
            // other self, or none, leaves currentTopLevelDbov null.
            if (Optional.ofNullable(self).map(s -> s.asText()).map(s -> s.contains("/v/")).orElse(false)) {
                // create current versioned object if needed
                URI href = UriBuilder.fromUri(self.asText()).build();
                String source = meta.path("source").asText();
                String id = meta.path("id").asText();
                // asText(null) returns null when the timestamp is absent, so the version has no
                // timestamp instead of failing to parse.
                Instant timestamp = Optional.ofNullable(meta.path("timestamp").asText(null)).map(Instant::parse).orElse(null);
                currentTopLevelDbov = DbObjectVersionClientImpl.of(href, source, id, timestamp);
            }
        }
    }

    @Override
    public void postDeserializationHook() {
        // wrap the deserialized root object into the top-level DbObjectVersion
        if (currentTopLevelDbov != null) {
            // get root object
            String rootId = getDeserializer().getExecCtx().getRootId();
            Object object = getDeserializer().getExecCtx().getCacheMap().get(rootId);
            // A root that is not a bound object is left in the cache unchanged.
            if (object instanceof BoundObjectInstance) {
                BoundObjectInstance bo = (BoundObjectInstance) object;
                // Apply the meta data to the DbObjectVersion
                JsonNode meta = getJsonDataSetNode().get(rootId).get("_meta");
                // These two keys must be present in the root's _meta; otherwise asText on null
                // throws NullPointerException.
                currentTopLevelDbov.setCreated(Instant.parse(meta.get("created").asText()));
                currentTopLevelDbov.setModified(Instant.parse(meta.get("modified").asText()));
                // After the version takes the root as content, it replaces the root in the cache
                // map under the same id, so callers that read the cache by root id get the version
                // object.
                currentTopLevelDbov.setContent((BoundObjectInstance) object);
                // put the dbov into the map
                getDeserializer().getExecCtx().getCacheMap().put(rootId, currentTopLevelDbov);
                // commit the content of the object set if the root object is not committed yet
                if (!bo.isCommitted()) {
                    // Every object in the root's set is committed, not only the root, so objects
                    // created during deserialization are committed with it.
                    bo.getObjectSet().getContent().forEach(EarlyBoundObject::commit);
                }
            }
        }
        // The superclass hook runs last on every path, after any version wrapping.
        super.postDeserializationHook();
    }

}
