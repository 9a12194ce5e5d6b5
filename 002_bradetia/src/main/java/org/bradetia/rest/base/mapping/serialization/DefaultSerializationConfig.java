/*
 * Supplies the default rules a resource serializer uses to identify, type and address objects when
 * turning them into REST resources. getObjectMeta is the main entry point. It gets an id from
 * getId, which extracts the id, percent-encodes it and registers it in manageIds. getUri then
 * appends that id to the parent URI to form the self link, and getType produces the type name. The
 * two id maps form one registry that lives across calls on an instance, so an object keeps its id
 * and unequal objects get distinct ids; clear() empties that registry.
 */
package org.bradetia.rest.base.mapping.serialization;

import java.beans.IntrospectionException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.Measure;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.directory.rest.schema.IOTypeExtentRESTBased;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.data.model.DbContextClientProxy;
import org.bradetia.rest.client.data.model.DbExtentClientProxy;
import org.bradetia.rest.client.data.model.DbInstanceClientProxy;
import org.bradetia.rest.client.data.model.DbObjectClientProxy;
import org.bradetia.rest.client.jobsvc.model.JobClientProxy;
import org.bradetia.rest.client.jobsvc.model.JobServiceClientProxy;
import org.bradetia.rest.client.jobsvc.model.RuntimeInstanceClientProxy;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbExtent;
import org.bradetia.rest.model.data.DbInstance;
import org.bradetia.rest.model.data.DbObject;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.reflect.ClassHelper;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class DefaultSerializationConfig implements SerializationConfig {

    private static final Logger log = Logger.getLogger(DefaultSerializationConfig.class);
    /**
     * Read only by isReferencable, and only for BoundObjectInstance values; when false, their
     * metadata loses its self link.
     */
    private boolean allRef = false;
    /**
     * Exact runtime class to the type name getType reports; because lookup uses getClass(),
     * subclasses of these keys do not match.
     */
    private final Map<Class, String> classNameMap;
    /**
     * Id to object, compared by equals; together with objectToId this keeps one id per object and
     * one object per id.
     */
    private final Map  <String, Object> idToObject;
    /**
     * Object to id, keyed by identity rather than equals, so distinct but equal objects are looked
     * up separately.
     */
    private final Map<Object, String> objectToId = new IdentityHashMap();

    /**
     * Each client proxy class reports the name of the model type it stands for, so
     * DbContextClientProxy is serialized with type "DbContext".
     */
    public DefaultSerializationConfig() {

        super();
        this.idToObject = new HashMap();
        this.classNameMap = new HashMap();
        this.classNameMap.put(PublicKey.class, PublicKey.class.getSimpleName());
        this.classNameMap.put(PKCS10CertificationRequest.class, PKCS10CertificationRequest.class.getSimpleName());
        this.classNameMap.put(X509Certificate.class, X509Certificate.class.getSimpleName());
        this.classNameMap.put(DbContextClientProxy.class, DbContext.class.getSimpleName());
        this.classNameMap.put(DbExtentClientProxy.class, DbExtent.class.getSimpleName());
        this.classNameMap.put(DbInstanceClientProxy.class, DbInstance.class.getSimpleName());
        this.classNameMap.put(DbObjectClientProxy.class, DbObject.class.getSimpleName());
        this.classNameMap.put(JobClientProxy.class, Job.class.getSimpleName());
        this.classNameMap.put(JobServiceClientProxy.class, "JobService");
        this.classNameMap.put(RuntimeInstanceClientProxy.class, RuntimeInstance.class.getSimpleName());

    }

    @Override
    public void clear() {
        // Only the id registry is reset; classNameMap and allRef are kept.
        this.objectToId.clear();
        this.idToObject.clear();
    }

    @Override
    public ResourceMeta getObjectMeta(Object o
            , Object ownerObject
            , URI parentURI
            , Optional<String> optName
            , Optional<Object> optRootObject
            , ResourceWrapper w) throws URISyntaxException {
        // Source comes from the POID's RCID for bound instances and from the wrapper otherwise.
        ResourceMeta meta = new ResourceMeta();
        if (o instanceof ObjectInstance) {
            meta.setSource(((ObjectInstance) o).getPOID().getRCID());
        } else {
            meta.setSource(w.getSource());
        }
        String id;
        // Both branches pass the same values, the name or null, as fieldName and name.
        if (optName.isPresent()) {
            id = this.getId(o, ownerObject, optName.orElse(null), parentURI, optName.get());
        } else {
            id = this.getId(o, ownerObject, optName.orElse(null), parentURI, null);
        }
        if (StringHelper.isNotEmpty(id)) {
            meta.setId(id);
            // The orElse argument is evaluated even for the root object, so getUri and its getId
            // call always run; the repeated getId returns the already registered id because
            // manageIds finds o by identity.
            URI uri = optRootObject.filter(rootObj -> rootObj.equals(o)) // root object
                    .map(__ -> parentURI) // self = parent
                    .orElse(this.getUri(o, ownerObject, Optional.ofNullable(parentURI), optName, w).orElse(null));
            if (o instanceof Link) { // override with link href
                URI href = ((org.bradetia.rest.base.resource.Link) o).getHref();
                if (href != null) {
                    uri = href;
                }
            }
            meta.setSelf(uri.toString());
        }
        meta.setType(this.getType(o));
        // Unless the object is a Link, or a BoundObjectInstance with allRef set, any self link
        // computed above is dropped again.
        if (!this.isReferencable(o)) {
            meta.setSelf(null); // e.g. ObjectInstance, ...
        }
        return meta;
    }

    /**
     * override for specific handling of collections (analyze comprised types
     * etc.)
     *
     * @param ownerObject
     * @param fieldName
     * @param c
     * @param uri
     * @param w
     * @return
     */
    @Override
    public CollectionResourceMeta getCollectionMeta(Object ownerObject, String fieldName, Collection<?> c, URI uri, ResourceWrapper w) {
        // The items are copied into a list only so the type can be derived from them; total is the
        // original collection size.
        Collection object = c;
        List<Object> itemList = new ArrayList();
        for (Object o : object) {
            itemList.add(o);
        }
        CollectionResourceMeta meta = new CollectionResourceMeta();
        meta.setTotal(object.size());
        meta.setSelf(uri.toString());
        // An empty collection leaves the type unset instead of reporting "Object".
        if (CollectionsHelper.isNotEmpty(itemList)) {
            String type = getTypeOfCollection(ownerObject, fieldName, itemList);
            meta.setType(type);
        }
        meta.setSource(w.getSource());
        return meta;
    }

    /**
     * classes which are mapped directly, i.e. in same way as to JSON alone
     *
     * @return
     */
    @Override
    public Set<Class> getDirectMappingTypes() {
        // A new set is built on each call, so callers may change the result without affecting
        // later calls.
        Set<Class> directMappingTypes = new HashSet();
        directMappingTypes.add(int.class);
        directMappingTypes.add(long.class);
        directMappingTypes.add(char.class);
        directMappingTypes.add(boolean.class);
        directMappingTypes.add(byte.class);
        directMappingTypes.add(float.class);
        directMappingTypes.add(double.class);
        directMappingTypes.add(void.class);
        directMappingTypes.add(Integer.class);
        directMappingTypes.add(Long.class);
        directMappingTypes.add(Character.class);
        directMappingTypes.add(Boolean.class);
        directMappingTypes.add(Byte.class);
        directMappingTypes.add(Float.class);
        directMappingTypes.add(Double.class);
        directMappingTypes.add(Void.class);
        directMappingTypes.add(String.class);
        directMappingTypes.add(Enum.class);
        directMappingTypes.add(Measure.class);
        directMappingTypes.add(URI.class);
        directMappingTypes.add(URL.class);
        directMappingTypes.add(int[].class);
        directMappingTypes.add(long[].class);
        directMappingTypes.add(char[].class);
        directMappingTypes.add(boolean[].class);
        directMappingTypes.add(byte[].class);
        directMappingTypes.add(float[].class);
        directMappingTypes.add(double[].class);
        directMappingTypes.add(void.class);
        directMappingTypes.add(Integer[].class);
        directMappingTypes.add(Long[].class);
        directMappingTypes.add(Character[].class);
        directMappingTypes.add(Boolean[].class);
        directMappingTypes.add(Byte[].class);
        directMappingTypes.add(Float[].class);
        directMappingTypes.add(Double[].class);
        directMappingTypes.add(Void[].class);
        directMappingTypes.add(String[].class);
        directMappingTypes.add(Enum[].class);
        directMappingTypes.add(Measure[].class);
        directMappingTypes.add(URI[].class);
        directMappingTypes.add(URL[].class);
        directMappingTypes.add(Calendar.class);
        directMappingTypes.add(Date.class);
        directMappingTypes.add(Temporal.class);
        directMappingTypes.add(LocalDate.class);
        directMappingTypes.add(LocalTime.class);
        directMappingTypes.add(LocalDateTime.class);
        directMappingTypes.add(ZonedDateTime.class);
        directMappingTypes.add(Instant.class);
        directMappingTypes.add(Timestamp.class);
        directMappingTypes.add(TimeStamp.class);
        directMappingTypes.add(Duration.class);
        directMappingTypes.add(Calendar[].class);
        directMappingTypes.add(Date[].class);
        directMappingTypes.add(Temporal[].class);
        directMappingTypes.add(LocalDate[].class);
        directMappingTypes.add(LocalTime[].class);
        directMappingTypes.add(LocalDateTime[].class);
        directMappingTypes.add(ZonedDateTime[].class);
        directMappingTypes.add(Instant[].class);
        directMappingTypes.add(Timestamp[].class);
        directMappingTypes.add(TimeStamp[].class);
        directMappingTypes.add(Duration[].class);
        directMappingTypes.add(javax.vecmath.Tuple3d.class);
        directMappingTypes.add(javax.vecmath.Tuple2d.class);
        // meta data objects
        directMappingTypes.add(ResourceMeta.class);
        directMappingTypes.add(CollectionResourceMeta.class);
        return directMappingTypes;
    }
    
    @Override
    public boolean isReferencable(Object o) {
        boolean referencable = false;
        if (o instanceof BoundObjectInstance) {
            referencable = allRef;
        }
        // Checked last, so a Link is referencable even when it is also a BoundObjectInstance and
        // allRef is false.
        if (o instanceof Link) {
            referencable = true;
        }
        return referencable;
    }

    @Override
    public String getId(final Object o, Object ownerObject, String fieldName, URI parentURI, String name) {
        // The name is the fallback when nothing can be extracted; it is also passed in as the
        // hint, so this orElse only matters when both are null.
        String id = this.extractObjectIdIfPossible(o, ownerObject, fieldName, parentURI, name).orElse(name);
        String transformedId = null;
        try {
            if (id != null) {
                // URLEncoder writes spaces as "+", which is turned into "%20" so the id fits a URI
                // path; for example "my id" becomes "my%20id". UTF-8 is always supported, so the
                // catch is not reached in practice.
                transformedId = URLEncoder.encode(id, "UTF-8").replace("+", "%20");
            }
        } catch (UnsupportedEncodingException ex) {
            log.error(id + " cannot be cast to url.");
        }
        if (StringHelper.isNotEmpty(transformedId)) {
            id = transformedId;
        }
        // With no id at all, the hash code becomes an 8-digit hex id after "#". For example,
        // hashCode 255 gives "#000000ff", and negative hash codes also print as 8 digits, so these
        // ids are always 9 characters, which getUri relies on.
        if (id == null) {
            id = String.format("#%08x", o.hashCode());
        }
        id = this.manageIds(id, o);
        return id;
    }

    /**
     * Returns the id already registered for o when there is one, otherwise registers the proposed
     * id or a numbered variant of it. A null id is returned unchanged and nothing is stored.
     */
    public String manageIds(String id, Object o) {
        if (id != null) {
            // The shared empty singletons are never registered, so each field holding one keeps
            // its own hint-based id from extractObjectIdIfPossible.
            if (o == Collections.EMPTY_LIST || o == Collections.EMPTY_SET || o == Collections.EMPTY_MAP) {
                return id;
            }
            // Once registered, an object keeps its first id even if a later call proposes a
            // different one.
            if (this.objectToId.containsKey(o)) {
                id = this.objectToId.get(o);
            } else {
                Object existingObj = this.idToObject.get(id);
                if (existingObj == null) {
                    this.idToObject.put(id, o);
                    this.objectToId.put(o, id);
                } else {
                    // there is an object with this ID
                    if (existingObj != o && !existingObj.equals(o)) {
                        // Tries id~~1, id~~2 and so on. For example, if "a" belongs to X and
                        // "a~~1" to Y, a new object gets "a~~2". A suffix that already belongs to
                        // an equal object is reused, so equal objects share one id.
                        int nbr = 1;
                        boolean tryNextNumber = true;
                        while (tryNextNumber) {
                            String newId = this.differentiateId(id, nbr);
                            if (!this.idToObject.containsKey(newId)
                                    || this.idToObject.get(newId) == null
                                    || this.idToObject.get(newId).equals(o) // make sure id's are always associated with the same object
                            ) {
                                id = newId;
                                tryNextNumber = false;
                            } else {
                                ++nbr;
                            }
                        }
                        this.idToObject.put(id, o);
                        this.objectToId.put(o, id);
                    }
                }
            }
        }
        return id;
    }

    private String differentiateId(String id, int nbr) {
        return id + "~~" + nbr;
    }

    @Override
    public Optional<URI> getUri(Object o, Object ownerObject, Optional<URI> optParentURI, Optional<String> optName, ResourceWrapper w) throws URISyntaxException {
        URI uri = null;
        String name = optName.orElse(null);
        // A missing parent is replaced by an opaque URI; getPath() of an opaque URI is null, so
        // isUseParentURI then never picks the parent.
        URI parentURI = optParentURI.orElse(new URI("unknown:[UNKNOWN_ROOT]"));
        String id = this.getId(o, ownerObject, name, parentURI, name);
        if (StringHelper.isNotEmpty(id)) {
            try {
                // Strips the "#" of the 9-character hash ids from getId, so "#000000ff" gives the
                // path segment "000000ff" instead of "%23000000ff".
                if (id.length() == 9 && id.startsWith("#")) {
                    id = id.substring(1);
                }
                String encId = URLEncoder.encode(id, "UTF-8").replace("+", "%20").replaceAll("/{2,}", "/");
                boolean takeParent = isUseParentURI(parentURI, id, encId);
                if (takeParent) {
                    uri = parentURI;
                } else {
                    // normalize() resolves "." and ".." segments in the joined path.
                    uri = new URI(parentURI.toString() + "/" + encId).normalize();
                }
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalStateException("cannot encode id " + id + " as valid URI sub-path", ex);
            }
        }
        return Optional.ofNullable(uri);
    }

    /**
     * hack ToBeImproved: avoid id=self if parent uri = self
     *
     * @param parentURI
     * @param id
     * @param encId
     * @return
     */
    public boolean isUseParentURI(URI parentURI, String id, String encId) {
        // Compares the last segment of the parent path with the raw and encoded id. For example,
        // parent "/items/a" with id "a" makes the parent itself the self URI instead of
        // "/items/a/a".
        String path = parentURI.getPath();
        if (path != null) {
            String[] parts = path.split("/");
            // A path of "/" splits into no parts, so it never matches.
            if (parts != null && parts.length > 0) {
                String lastPart = parts[parts.length - 1];
                if (lastPart.equals(id) || lastPart.equals(encId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * retrieves an ID (as used in URIs) from an object, if possible
     *
     * @param o
     * @return ID if successful, otherwise idHint
     */
    protected Optional<String> extractObjectIdIfPossible(final Object o, Object ownerObject, String fieldName, URI parentURI, String idHint) {
        // Checked in order, so for an object that is both an ObjectInstance and an
        // InformationObject the POID wins over the common name. The result is empty only when
        // nothing applies and idHint is null.
        String id = idHint;
        if (o instanceof Resource) {
            Resource r = (Resource) o;
            if (StringHelper.isNotEmpty(r.getMeta().getId())) {
                id = r.getMeta().getId();
            }
        } else if (o == Collections.EMPTY_LIST || o == Collections.EMPTY_SET || o == Collections.EMPTY_MAP) {
            // Identity hash plus field hint, so the same empty singleton gets a different id in
            // each field; a null hint appends "null", as in "#0000002a.null".
            id = String.format("#%08x", System.identityHashCode(o)) + "." + idHint;
        }
        else if (o instanceof ObjectInstance) {
            POID poid = ((ObjectInstance) o).getPOID();
            if (poid != null) {
                id = poid.toString();
            }
        } else if (o instanceof InformationObject) {
            InformationObject io = (InformationObject) o;
            if (StringHelper.isNotEmpty(io.getCommonName())) {
                id = io.getCommonName();
            }
        }
        return Optional.ofNullable(id);
    }

    @Override
    public String getTypeOfCollection(Object ownerObject, String fieldName, Collection<?> collection) {
        // Nulls count as Object and bound instances count as their API class, so the result
        // depends on element types, not on proxy implementation classes.
        Set<Class> classes = collection.stream().map(o -> {
            if (o == null) {
                return Object.class;
            }
            Class c = null;
            if (o instanceof BoundObjectInstance) {
                c = ((BoundObjectInstance) o).getAPIClass();
            } else {
                c = o.getClass();
            }
            return c;
        }).collect(Collectors.toSet());
        // Folds the distinct classes into one via ClassHelper.findCommonAncestor; a single class
        // is used as is, and an empty collection leaves Object, giving "Object".
        boolean first = true;
        Class commonBase = Object.class;
        for (Class cls : classes) {
            if (first) {
                commonBase = cls;
                first = false;
            } else {
                commonBase = ClassHelper.findCommonAncestor(cls, commonBase);
            }
        }
        String type = removeImplSuffixes(commonBase.getSimpleName());
        // getSimpleName is empty for anonymous classes; that case is reported as null instead of
        // "".
        if (StringHelper.isNullOrEmpty(type)) {
            type = null;
        }
        return type;
    }

    @Override
    public <T> Comparator<T> getComparator(T type) {
        // Orders only by System.identityHashCode; the type argument and the objects' contents are
        // ignored.
        return (o1, o2) -> {
            return System.identityHashCode(o1) - System.identityHashCode(o2);
        };
    }

    @Override
    public String getType(final Object o) {
        Objects.requireNonNull(o, "getType cannot determine type for null object");
        // Exact-class entries win and skip removeImplSuffixes, so mapped names are returned
        // verbatim.
        if (this.classNameMap.containsKey(o.getClass())) {
            return this.classNameMap.get(o.getClass());
        }
        String type;

        // Instance checks here also cover subclasses and implementations, which the exact-class
        // map cannot.
        if (o instanceof InformationObject) {
            type = IOTypeExtentRESTBased.mapToDataType(((InformationObject) o).getAPIClassName());
        } else if (o instanceof PublicKey) {
            type = PublicKey.class.getSimpleName();
        } else if (o instanceof X509Certificate) {
            type = X509Certificate.class.getSimpleName();
        } else if (o instanceof PKCS10CertificationRequest) {
            type = PKCS10CertificationRequest.class.getSimpleName();
        } else {
            try {
                // Drops the package but keeps enclosing class names, so a nested class gives
                // "Outer$Inner". Any RuntimeException here, such as getPackage() returning null,
                // falls back to the fully qualified name.
                String pkgName = o.getClass().getPackage().getName();
                if (pkgName.isEmpty()) {
                    type = o.getClass().getName();
                } else {
                    type = o.getClass().getName().substring(pkgName.length() + 1);
                }
            } catch (RuntimeException ex) {
                type = o.getClass().getName();
            }
        }
        type = removeImplSuffixes(type);
        return type;
    }

    /**
     * Removes every occurrence anywhere in the name, not only at the end. Longer patterns go
     * first, so "FooServerImpl" becomes "Foo" rather than "FooServer".
     */
    private String removeImplSuffixes(String type) {
        if (type != null) {
            type = type.replace("TGEBImpl", "");
            type = type.replace("ServerImpl", "");
            type = type.replace("ClientImpl", "");
            type = type.replace("Impl", "");
        }
        return type;
    }

    @Override
    public Map<String, AttributeDescriptor> getAttributeDescriptorMap(Object object, Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions) throws IntrospectionException {
        // Bound instances are introspected through the API class they report, not their runtime
        // class, with ObjectInstance.class as the second argument to the extractor.
        if (object instanceof ObjectInstance) {
            Class<?> clazz = ((ObjectInstance) object).getAPIClass();
            return AttributeExtractor.getAttributesViaBeanInfo(clazz, ObjectInstance.class);
        } else {
            return SerializationConfig.super.getAttributeDescriptorMap(object, filterExpressions);
        }
    }

    /**
     * Takes effect on later isReferencable and getObjectMeta calls; it does not change metadata
     * already built.
     */
    public void setAllRef(boolean allRef) {
        this.allRef = allRef;
    }

}
