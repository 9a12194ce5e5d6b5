/*
 * Customizes the REST serialization defaults for database resources: it decides the id each object
 * is listed under, the URI it is addressed by, the metadata its resource carries (name, timestamp,
 * created and modified times), and which types are referenced rather than embedded or mapped
 * directly. getId builds on extractObjectIdIfPossible. getUri builds nested resource URIs by
 * recursing from an object to its owner (extent, then context, then database id string) until the
 * string case yields a base URI. getObjectMeta adjusts the name, root object and parent URI before
 * delegating to the superclass, then fills in the time fields on the result.
 */
package org.bradetia.rest.client.data;

import java.beans.IntrospectionException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.directory.event.Priority;
import org.bradetia.directory.event.StateDefinition;
import org.bradetia.directory.event.StateInstance;
import org.bradetia.directory.memory.schema.InformationObjectEntryMemoryBased;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.objects.FilterExpression;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.model.Service;
import org.bradetia.rest.base.model.ServiceReferences;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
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
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

public class DataSerializationConfig extends DefaultSerializationConfig {

    private static final Logger log = Logger.getLogger(DataSerializationConfig.class);
    
    /**
     * This method is called to get a ResourceMeta object for any given object
     * to serialize.
     * Needs to be overriden for customized ResourceMeta attributes.
     * 
     * @param o the user object to serialize
     * @param ownerObject owner of this object, if available. Might be null
     * @param parentURI uri that identifies the parent, might be null
     * @param optName optionally a hint for the member name of the attribute of the owner object
     * @param optRootObject root object, might be the same as o or ownerObject
     * @param w the resource wrapper
     * @return a ResourceMeta, never null
     * @throws URISyntaxException if a URI cannot be built
     */
    @Override
    public ResourceMeta getObjectMeta(Object o, Object ownerObject, URI parentURI, Optional<String> optName, Optional<Object> optRootObject, ResourceWrapper w) throws URISyntaxException {

        // The branches are tested in order and only the first matching type applies. Setting
        // optRootObject to empty means the superclass gets no root object for these types,
        // whatever resource started the serialization.
        if (o instanceof DbContextTemplate) {
            // do not use the current root object
            optRootObject = Optional.empty();
        } else if (o instanceof DbContext) {
            // do not use the current root object
            // use the main context's identifier as name
            optName = Optional.of(((DbContext) o).getId());
            optRootObject = Optional.empty();
        } else if (o instanceof DbSourceTemplate) {
            // do not use the current root object
            optRootObject = Optional.empty();
        } else if (o instanceof DbEventTemplate) {
            // do not use the current root object
            optRootObject = Optional.empty();
        } else if (o instanceof DbEventLog) {
            // do not use the current root object
            optRootObject = Optional.empty();
        } else if (o instanceof DbEvent) {
            // do not use the current root object
            optRootObject = Optional.empty();
        } else if (o instanceof DbQueryResult) {
            // A query result also gets no root object, and it is named by its own id, the same id
            // getUri passes as the name when it resolves a query result's URI.
            optRootObject = Optional.empty();
            String id = ((DbQueryResult) o).getId();
            optName = Optional.of(id);
        } else if (o instanceof DbObjectVersion) {
            /**
             * If we are performing a query, the request URI will contain q/...
             * If we consider :9030/dbs/ts/xtents/ts$D$400/q/altitude<80
             * We want to get the relative URI (we delete the q)
             * instead of
             * the absolute one.
             */
            if (optRootObject.filter(DbQueryResult.class::isInstance).isPresent()) {
                // Only a version serialized inside a query result is adjusted. Example: a parent
                // URI ending in /xtents/T/q loses its last two characters and becomes /xtents/T; a
                // parent URI without a trailing /q is passed on unchanged.
                String parentURIStr = parentURI.toString();
                if (parentURIStr.endsWith("/q")) {
                    parentURI = UriBuilder.fromUri(parentURIStr.substring(0, parentURIStr.length() - 2)).build();
                }
            } else {
                log.debug("stop");
            }
        } else if (o instanceof BoundObjectInstance) {
            // do not use the current root object
            optRootObject = Optional.empty();
        }
        // The possibly changed name, root object and parent URI go to the superclass, which builds
        // the base meta; everything below only sets fields on that result.
        ResourceMeta objectMeta = super.getObjectMeta(o, ownerObject, parentURI, optName, optRootObject, w);

        // A timestamp the superclass already set is kept. Otherwise object instances take it from
        // the version timestamp of their POID, and query results take it from their own timestamp.
        if (objectMeta.getTimestamp() == null) {
            if (o instanceof ObjectInstance) {
                POID poid = ((ObjectInstance) o).getPOID();
                TimeStamp vts = poid.getVTS();
                // A missing version timestamp is tolerated for proxies and for instances that are
                // not bound, and the meta timestamp then stays null; a bound non-proxy without one
                // aborts the serialization.
                if (vts == null) {
                    if (o instanceof BoundObjectInstance) {
                        BoundObjectInstance boi = (BoundObjectInstance) o;
                        if (!boi.isProxy()) {
                            throw new IllegalStateException("missing timestamp on a non-proxy BoundObjectInstance " + poid);

                        }
                    }
                } else {
                    objectMeta.setTimestamp(vts.toInstant());
                }
            } else if (o instanceof DbQueryResult) {
                // The result's timestamp is converted without a null check, so a query result
                // reaching this point must carry one.
                TimeStamp ts = ((DbQueryResult) o).getTimestamp();
                objectMeta.setTimestamp(ts.toInstant());
            }
        }

        // Time properties of the resource
        if (o instanceof DbEntry) {
            // Created and modified times are written after the timestamp step and replace whatever
            // the superclass set. Directory entries convert their TimeStamp values, so both of
            // those must be non-null.
            DbEntry entry = (DbEntry) o;
            objectMeta.setCreated(entry.getCreated());
            objectMeta.setModified(entry.getModified());
        } else if (o instanceof InformationObjectEntry) {
            InformationObjectEntry ioe = (InformationObjectEntry) o;
            objectMeta.setCreated(ioe.getCreateTimestamp().toInstant());
            objectMeta.setModified(ioe.getModifyTimestamp().toInstant());
        }
        
        return objectMeta;
    }

    /**
     * Maps each known type to the value that identifies it in its parent list. An object of any
     * other type, a Resource with an empty meta id, or an ObjectInstance without a POID yields an
     * empty Optional; getId, not this method, falls back to the hint.
     */
    @Override
    protected Optional<String> extractObjectIdIfPossible(Object o, Object ownerObject, String fieldName, URI parentURI, String idHint) {

        String id = null;

        // The else-if chain stops at the first match. A Resource with an empty meta id therefore
        // gets no id, even if it is also one of the later types.
        if (o instanceof Resource) {
            String rId = ((Resource) o).getMeta().getId();
            if (StringHelper.isNotEmpty(rId)) {
                id = rId;
            }
        } else if (o instanceof ObjectInstance) {
            POID poid = ((ObjectInstance) o).getPOID();
            if (poid != null) {
                id = poid.getName();
            }
        } else if (o instanceof DbInstance) {

            id = ((DbInstance) o).getId();
        } else if (o instanceof DbContext) {

            id = ((DbContext) o).getId();
        } else if (o instanceof DbExtent) {

            // An extent is identified by its type name, the same value getUri places after the
            // xtents segment.
            id = ((DbExtent) o).getTypeName();
        } else if (o instanceof DbSource) {

            id = ((DbSource) o).getId();
        } else if (o instanceof DbObject) {

            id = ((DbObject) o).getId();
        } else if (o instanceof DbObjectVersion) {

            id = ((DbObjectVersion) o).getId();
        } else if (o instanceof InformationObjectEntry) {

            id = ((InformationObjectEntry) o).getPOID().getFullID();
        } else if (o instanceof DbEventLog) {

            // An event log is identified by its event type and an event by its full POID id; these
            // match the logs and ev segments that getUri builds.
            id = ((DbEventLog) o).getEventType();
        } else if (o instanceof DbEvent) {
            id = ((DbEvent) o).getPOID().getFullID();
        } else if (o instanceof DbQueryResult) {
            id = ((DbQueryResult) o).getId();
        }

        return Optional.ofNullable(id);
    }

    /**
     * Provides a ID String that can be used to identify the given object
     * within the list of elements.
     * 
     * @param o the object
     * @param ownerObject owner of that object
     * @param fieldName name of the field in the object
     * @param parentURI parent's uri
     * @param idHint used if no id can be extracted from the object
     * @return an ID 
     */
    @Override
    public String getId(Object o, Object ownerObject, String fieldName, URI parentURI, String idHint) {
        // The extracted id takes precedence over idHint. Only when both are null does a Service
        // get an id made from its type and id joined by an underscore.
        String id = extractObjectIdIfPossible(o, ownerObject, null, parentURI, idHint).orElse(idHint);

        if (o instanceof Service && id == null) {
            id = ((Service) o).getType() + "_" + ((Service) o).getId();
        }

        if (id == null) {
            // For anything still without an id the hash code is used. Example: a hashCode of 255
            // gives #000000ff, zero-padded to eight hex digits.
            id = String.format("#%08x", o.hashCode());
        }

        // Every id, whatever its source, passes through manageIds together with its object before
        // it is returned.
        id = manageIds(id, o);

        return id;

    }

    /**
     * Resolves the URI of o by type. The first matching branch returns; a type that no branch
     * handles ends in UnsupportedOperationException.
     */
    @Override
    public Optional<URI> getUri(Object o, Object ownerObject, Optional<URI> optParentURI, Optional<String> optName, ResourceWrapper w) throws URISyntaxException {

        Objects.requireNonNull(o, "cannot create an URI for a null object");

        // In client mode, entries carry their own URI, so it is returned as-is and none of the
        // derivation below runs. A null stored URI gives an empty Optional.
        if (w.getMode() == ResourceWrapper.MODE.CLIENT && o instanceof DbEntry) {
            return Optional.ofNullable(((DbEntry) o).getURI());
        }

        if (o instanceof DbInstance) {
            DbInstance dbi = (DbInstance) o;
            // A database URI is the service base URI with its host replaced by the host of the
            // current request's base URI, followed by dbs and the database id.
            String host = w.getContext().getBaseUri().getHost();
            return Optional.of(UriBuilder.fromUri(w.getService().getBaseURI()).host(host).segment("dbs").path(dbi.getId()).build());
        }

        // A plain string is treated as a database id, and this is the base case the source and
        // context branches recurse into. Example: id ts with request host h gives the service base
        // URI on host h ending in /dbs/ts.
        if (o instanceof String) {
            w.getContext();
            // If the request context, base URI or host is missing, a NullPointerException naming
            // the object is raised instead of building a URI without a host.
            String host = (String) Optional.ofNullable(w)
                    .map(ResourceWrapper::getContext)
                    .map(UriInfo::getBaseUri)
                    .map(URI::getHost)
                    .orElseThrow(() -> new NullPointerException("no host information for" + o));
            return Optional.of(UriBuilder.fromUri(w.getService().getBaseURI()).host(host).segment("dbs").segment(o.toString()).build());
        }

        if (o instanceof DbSourceTemplate) {
            return super.getUri(o, null, optParentURI, optName, w);
        }
        if (o instanceof DbSource) {
            DbSource dbs = (DbSource) o;
            // A source sits under its context's database. The database id string resolves through
            // the String branch, and then sources and the source id are appended.
            Optional<URI> optURI = getUri(dbs.getContext().getDbId(), null, Optional.empty(), Optional.empty(), w);
            if (optURI.isPresent()) {
                return Optional.of(UriBuilder.fromUri(optURI.get()).segment("sources").segment(dbs.getId()).build());
            }
            throw new IllegalStateException("cannot determine URI of " + o);
        }
        if (o instanceof DbContext) {
            DbContext dbc = (DbContext) o;
            // Example: a context main in database ts resolves to .../dbs/ts/contexts/main.
            Optional<URI> optURI = getUri(dbc.getDbId(), ownerObject, Optional.empty(), Optional.empty(), w);
            if (optURI.isPresent()) {
                return Optional.of(UriBuilder.fromUri(optURI.get()).segment("contexts").segment(dbc.getId()).build());
            }
            throw new IllegalStateException("cannot determine URI of " + o);
        }
        if (o instanceof DbExtent) {
            DbExtent dbe = (DbExtent) o;
            // An extent is appended to its context URI. Example: type T under that context gives
            // .../contexts/main/xtents/T.
            Optional<URI> optURI = getUri(dbe.getContext(), ownerObject, Optional.empty(), Optional.empty(), w);
            if (optURI.isPresent()) {
                return Optional.of(UriBuilder.fromUri(optURI.get()).segment("xtents").segment(dbe.getTypeName()).build());
            }
            throw new IllegalStateException("cannot determine URI of " + o);
        }
        if (o instanceof DbObject) {
            DbObject dbo = (DbObject) o;
            Optional<URI> optURI = getUri(dbo.getExtent(), ownerObject, Optional.empty(), Optional.empty(), w);
            if (optURI.isPresent()) {
                // segment with two arguments appends two path segments, so an object named x under
                // extent T becomes .../xtents/T/o/x.
                return Optional.of(UriBuilder.fromUri(optURI.get()).segment("o", dbo.getName()).build());
            }
            throw new IllegalStateException("cannot determine URI of " + o);
        }
        if (o instanceof DbObjectVersion) {
            DbObjectVersion dbov = (DbObjectVersion) o;
            // A version is not derived from its parent; the URI it carries is returned.
            return Optional.of(dbov.getURI());
        }
        if (o instanceof InformationObjectEntryMemoryBased) {
            InformationObjectEntryMemoryBased ioe = (InformationObjectEntryMemoryBased) o;
            // A memory-based directory entry is addressed by the URI of its information object,
            // followed by v and the version key from its POID.
            Optional<URI> optURI = getUri(ioe.getIO(), null, Optional.empty(), Optional.empty(), w);
            if (optURI.isPresent()) {
                return Optional.of(UriBuilder.fromUri(optURI.get()).segment("v").segment(ioe.getPOID().getVkey()).build());
            }
            throw new IllegalStateException("cannot determine URI of " + o);
        }
        if (o instanceof DbEventLogTemplate) {
            return super.getUri(o, null, optParentURI, optName, w);
        }
        if (o instanceof DbEventLog) {

            DbEventLog dbEvl = (DbEventLog) o;

            // An event log lives under its context. Example: .../contexts/main/logs followed by
            // the log's event type.
            Optional<URI> optURI = getUri(dbEvl.getContext(), ownerObject, Optional.empty(), Optional.empty(), w);
            if (optURI.isPresent()) {
                return Optional.of(UriBuilder.fromUri(optURI.get()).segment("logs").segment(dbEvl.getEventType()).build());
            }
            throw new IllegalStateException("cannot determine URI of " + o);
        }

        if (o instanceof DbEventTemplate) {
            return super.getUri(o, null, optParentURI, optName, w);
        }

        if (o instanceof DbEvent) {
            DbEvent dbEv = (DbEvent) o;

            // An event is addressed by its log's URI, followed by ev and the event's full POID id.
            Optional<URI> optURI = getUri(dbEv.getDbEventLog(), ownerObject, Optional.empty(), Optional.empty(), w);
            if (optURI.isPresent()) {
                return Optional.of(UriBuilder.fromUri(optURI.get()).segment("ev").segment(dbEv.getPOID().getFullID()).build());
            }
            throw new IllegalStateException("cannot determine URI of " + o);
        }

        if (o instanceof DbQuery) {
            return super.getUri(o, null, optParentURI, optName, w);
        }

        if (o instanceof DbQueryResult) {
            // The query result's own id replaces any optName the caller passed, which matches the
            // name getObjectMeta gives it.
            return super.getUri(o, null, optParentURI, Optional.of(((DbQueryResult) o).getId()), w);
        }
        if (o instanceof FilterExpression) {
            return super.getUri(o, null, optParentURI, optName, w);
        }
        if (o instanceof Class) {
            return super.getUri(o, null, optParentURI, optName, w);
        }
        if (o != null && (o instanceof Enum
                || o instanceof Collection
                || o instanceof Map
                || o.getClass().isArray()
                || StateInstance.class.isInstance(o)
                || Priority.class.isInstance(o))) {
            // These value-like types are delegated with the owner object passed through. The
            // template, query, filter and class branches above pass null as the owner instead.
            return super.getUri(o, ownerObject, optParentURI, optName, w);
        }

        if (o instanceof ObjectInstance) {
            if (optParentURI.isPresent()) {
                // With a parent URI, the instance is addressed as the parent URI followed by v and
                // its POID version key.
                URI uri = UriBuilder.fromUri(optParentURI.get()).segment("v").segment(((ObjectInstance) o).getPOID().getVkey()).build();
                return Optional.of(uri);
            } else {
                // maybe we are in the root object case (the object is the one requested, we don't need to derive
                // its URI from its parent
                URI requestURI = w.getRequestURI();
                // Without a parent, the instance is taken to be the requested object, so the
                // request URI is the base. If no request URI is available, its URI cannot be
                // derived.
                if (requestURI == null) {
                    throw new IllegalStateException("cannot determine URI of " + o);
                }
                URI uri;
                // A request URI that already contains /v/ is used unchanged; otherwise v and the
                // version key are appended to it.
                if (requestURI.toString().contains("/v/")) {
                    // FIXME: have to check of URI contais object version part
                    uri = requestURI;
                } else {
                    uri = UriBuilder.fromUri(requestURI).segment("v").segment(((ObjectInstance) o).getPOID().getVkey()).build();
                }
                return Optional.of(uri);
            }
        }
       
        
        throw new UnsupportedOperationException("undefined URI generation for " + (o == null ? "<null>" :  o.getClass().getName()));
    }

    @Override
    public Set<Class> getDirectMappingTypes() {
        // Adds to the set the superclass returns and returns that same set.
        Set<Class> directMappingTypes = super.getDirectMappingTypes();
        directMappingTypes.add(Service.TYPE.class);
        directMappingTypes.add(StateDefinition.class); // event related
        directMappingTypes.add(StateInstance.class); // event related
        directMappingTypes.add(Priority.class); // event related
        directMappingTypes.add(Enum.class);
        directMappingTypes.add(FilterExpression.class);

        return directMappingTypes;
    }

    @Override
    public Set<Class> getClassesWithDefinedSerializer() {
        // The result is the superclass set concatenated with Priority, StateInstance and
        // FilterExpression, returned through a raw Set cast.
        return (Set) CollectionsHelper.concat(super.getClassesWithDefinedSerializer(),
                CollectionsHelper.newSet(Priority.class, StateInstance.class, FilterExpression.class));
    }

    @Override
    public boolean isReferencable(Object o) {

        // Services, database resources and directory entries are always referenced. Of the
        // remaining objects, only proxies and key objects of their object set are accepted here;
        // everything else is left to the superclass.
        if (o instanceof ServiceReferences || o instanceof Service) {
            return true;
        }

        if (o instanceof DbInstance
                || o instanceof DbSource
                || o instanceof DbContext
                || o instanceof DbExtent
                || o instanceof DbEventLog
                || o instanceof DbEvent
                || o instanceof DbObject
                || o instanceof DbObjectVersion
                || o instanceof DbQueryResult
                || o instanceof InformationObjectEntry) {
            return true;
        } else if (o instanceof BoundObjectInstance) {
            BoundObjectInstance bo = (BoundObjectInstance) o;
            if (bo.isProxy()) {
                return true;
            }

            // A non-proxy early-bound object is referenced here only if its object set marks it as
            // a key object. One with no object set falls through to the superclass.
            if (o instanceof EarlyBoundObject) {
                EarlyBoundObject ebo = (EarlyBoundObject) o;
                ObjectSet os = ebo.getObjectSet();

                if (os != null && os.isKeyObject(ebo)) {
                    // key objects of their object set are referenced
                    return true;
                }
            }

        }
        return super.isReferencable(o);
    }

    @Override
    public Object applySpecialActions(Object inputObject, Object parentObject, String name) {
        // The input object is returned unchanged, whatever the parent and name.
        return inputObject;
    }
    
    @Override
    public Map<String, AttributeDescriptor> getAttributeDescriptorMap(Object object, Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions) throws IntrospectionException {
        // An object version's attributes come from the bean info of its class alone, so the filter
        // expressions are not applied to it.
        if (object instanceof DbObjectVersion) {
            return AttributeExtractor.getAttributesViaBeanInfo(object.getClass());
        }
        return super.getAttributeDescriptorMap(object, filterExpressions);
    }

}
