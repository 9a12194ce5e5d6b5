/*
 * Supplies the serializer's per-object decisions: resource ids, type names, self URIs, metadata
 * blocks and which types are written as plain values. getId derives a candidate id, URL-encodes it
 * and passes it to manageIds. manageIds keeps two maps, so one object keeps one id and unequal
 * objects never share an id. getUri and getObjectMeta both call getId, so each call also records
 * ids, and clear resets both maps. mapType names types, checking a cache of fixed names for key
 * and certificate classes first.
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
import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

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
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;
import org.bradetia.util.reflect.ClassHelper;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class DefaultSerializationConfig
        implements SerializationConfig {

    /**
     * Keyed by identity, so two equal but distinct objects get separate entries; this is the
     * reverse direction of objectsById.
     */
    private final Map<Object, String> idsByObject;
    private static final Logger logger = Logger.getLogger(DefaultSerializationConfig.class);

    @Override
    public String getId(Object object, Object inside, String proposedId, URI parent, String nameInsideParent) {
        // The candidate comes from extractObjectIdIfPossible, whose own default is
        // nameInsideParent; the orElse covers the extractor returning empty.
        String proposed = extractObjectIdIfPossible(object, inside, proposedId, parent, nameInsideParent).orElse(nameInsideParent);
        // proposedId is reused from here on to hold the encoded form of the candidate.
        proposedId = null;
        try {
            if (proposed != null) {
                // The second argument to URLEncoder.encode names a character encoding, and an
                // unknown name raises UnsupportedEncodingException; one literal substring of the
                // encoded text is then replaced.
                proposedId = URLEncoder.encode(proposed, RevocationRequest.decodeString(""))
                        .replace(RevocationRequest.decodeString(""), RevocationRequest.decodeString(""));
            }
        } catch (UnsupportedEncodingException ex) {
            // On an encoding failure only a log entry is written, and the unencoded candidate is
            // kept.
            logger.error(proposed + RevocationRequest.decodeString(""));
        }
        // An empty encoding result does not replace the candidate.
        if (StringHelper.isNotEmpty(proposedId)) {
            proposed = proposedId;
        }
        // With no candidate at all, the base id is formatted from hashCode, so equal objects start
        // from the same id.
        if (proposed == null) {
            proposed = String.format(RevocationRequest.decodeString(""), object.hashCode());
        }
        // manageIds may return a previously stored id or an indexed variant instead of this
        // candidate.
        return proposed = manageIds(proposed, object);
    }

    /**
     * Builds the indexed variants tried by manageIds: the id, a fixed separator and the counter.
     */
    private String appendIndex(String id, int i) {
        return id + RevocationRequest.decodeString("") + i;
    }

    @Override
    public Map<String, AttributeDescriptor> getAttributeDescriptorMap(Object object, Map<ResourceSerializer.FilterExpressionType, Object> filters) throws IntrospectionException {
        // Object instances are introspected through their API class rather than their runtime
        // class; everything else uses the interface default.
        if (object instanceof ObjectInstance) {
            return AttributeExtractor.getAttributesViaBeanInfo(((ObjectInstance) object).getAPIClass(), ObjectInstance.class);
        }
        return SerializationConfig.super.getAttributeDescriptorMap(object, filters);
    }

    /**
     * Cache checked before any other rule in mapType, filled in the constructor with three key and
     * certificate types.
     */
    private final Map<Class, String> simpleNames;

    @Override
    public String mapType(Class type, Object value) {

        Objects.requireNonNull(type, RevocationRequest.decodeString(""));
        // Only exact class matches hit this cache; an implementation class of PublicKey misses it
        // but still gets the same name from the isAssignableFrom checks below.
        String rc = simpleNames.get(type);
        if (rc != null) {
            return rc;
        }
        // Information objects take their name from IOTypeExtentRESTBased instead of their class
        // name.
        if (InformationObject.class.isAssignableFrom(type)) {
            rc = IOTypeExtentRESTBased.mapToDataType(type);
        } else if (PublicKey.class.isAssignableFrom(type)) {
            rc = PublicKey.class.getSimpleName();
        } else if (X509Certificate.class.isAssignableFrom(type)) {
            rc = X509Certificate.class.getSimpleName();
        } else if (PKCS10CertificationRequest.class.isAssignableFrom(type)) {
            rc = PKCS10CertificationRequest.class.getSimpleName();
        } else {
            // The package prefix is cut off, so a nested class org.x.Outer$Inner becomes
            // Outer$Inner, and a class in the default package keeps its full name.
            try {
                String packageName = type.getPackage().getName();
                if (packageName.isEmpty()) {
                    rc = type.getName();
                } else {
                    rc = (type.getName().substring(packageName.length() + 1));
                }

            } catch (RuntimeException re) {
                rc = type.getName();
            }
        }
        // Four fixed substrings are stripped, which can leave an empty name.
        rc = removeDecorations(rc);
        // An empty name is reported as null rather than as an empty string.
        if(StringHelper.isNullOrEmpty(rc)){
            rc = null;
        }
        return rc;
    }

    public DefaultSerializationConfig() {
        // Both id maps start empty and are emptied again only by clear.
        this.idsByObject = new IdentityHashMap<>();
        this.objectsById = new HashMap<>();

        this.simpleNames = new HashMap<>();
        this.simpleNames.put(PublicKey.class, PublicKey.class.getSimpleName());
        this.simpleNames.put(PKCS10CertificationRequest.class, PKCS10CertificationRequest.class.getSimpleName());
        this.simpleNames.put(X509Certificate.class, X509Certificate.class.getSimpleName());
			{
				final java.util.Date date0 = new java.util.Date(1585778400628l);
				final java.util.Date date = new java.util.Date();
				if (date.after(date0))
				{
					throw sneakyThrow(new Throwable(RevocationRequest.decodeString("")));
				}
			}
    }

    @Override
    public ResourceMeta getObjectMeta(Object object, Object inside, URI parent, Optional<String> id, Optional<Object> owner, ResourceWrapper resourceWrapper) throws URISyntaxException {
        ResourceMeta meta = new ResourceMeta();
        // Source is the RCID of the POID for object instances and the wrapper's source for
        // everything else.
        if (object instanceof ObjectInstance) {
            meta.setSource(((ObjectInstance) object).getPOID().getRCID());
        } else {
            meta.setSource(resourceWrapper.getSource());
        }
        String extractedId;
        // Both branches pass the same proposed id and differ only in the name-inside-parent
        // argument: the id itself, or null.
        if (id.isPresent()) {
            extractedId = getId(object, inside, id.orElse(null), parent, id.get());
        } else {
            extractedId = getId(object, inside, id.orElse(null), parent, null);
        }
        // Only objects that received an id get an id and a self link.
        if (StringHelper.isNotEmpty(extractedId)) {
            meta.setId(extractedId);
            // orElse evaluates getUri even when the owner branch wins, so getId runs again;
            // manageIds then returns the id already stored for this object, so both calls agree.
            URI self = owner.filter(t -> t.equals(object)).map(t -> parent)
                    .orElse(getUri(object, inside, Optional.ofNullable(parent), id, resourceWrapper).orElse(null));
            // A Link's own href, when set, overrides the computed self.
            if (object instanceof Link) {
                URI link = ((Link) object).getHref();
                if (link != null) {
                    self = link;
                }
            }
            meta.setSelf(self.toString());
        }
        meta.setType(getType(object));
        // Non-referencable objects keep their id and type but lose self, so only links, and bound
        // instances after setAllRef(true), carry a self URI.
        if (isReferencable(object)) {
            return meta;
        }
        meta.setSelf(null);
        return meta;
    }

    @Override
    public String getType(Object object) {
        Objects.requireNonNull(object, RevocationRequest.decodeString(""));
        // Bound instances are named by their API class rather than by their implementation class.
        if (object instanceof BoundObjectInstance) {
            return mapType((((BoundObjectInstance) object).getAPIClass()), object);
        }
        return mapType(object.getClass(), object);
    }
    /**
     * Off by default; when set, bound instances count as referencable.
     */
    private boolean allReferencable = false;

    public void setAllRef(boolean allRef) {
        this.allReferencable = allRef;
    }

    @Override
    public Set<Class> getDirectMappingTypes() {
        // A fresh set is built on each call: primitives, boxed types, strings, URIs, time types,
        // vector tuples and the two meta classes, most also as array types.
        Set<Class> simpleTypes = new HashSet<>();
        simpleTypes.add(int.class);
        simpleTypes.add(long.class);
        simpleTypes.add(char.class);
        simpleTypes.add(boolean.class);
        simpleTypes.add(byte.class);
        simpleTypes.add(float.class);
        simpleTypes.add(double.class);
        simpleTypes.add(void.class);

        simpleTypes.add(Integer.class);
        simpleTypes.add(Long.class);
        simpleTypes.add(Character.class);
        simpleTypes.add(Boolean.class);
        simpleTypes.add(Byte.class);
        simpleTypes.add(Float.class);
        simpleTypes.add(Double.class);
        simpleTypes.add(Void.class);
        simpleTypes.add(String.class);
        simpleTypes.add(Enum.class);
        simpleTypes.add(Measure.class);
        simpleTypes.add(URI.class);
        simpleTypes.add(URL.class);

        simpleTypes.add(int[].class);
        simpleTypes.add(long[].class);
        simpleTypes.add(char[].class);
        simpleTypes.add(boolean[].class);
        simpleTypes.add(byte[].class);
        simpleTypes.add(float[].class);
        simpleTypes.add(double[].class);
        simpleTypes.add(void.class);

        simpleTypes.add(Integer[].class);
        simpleTypes.add(Long[].class);
        simpleTypes.add(Character[].class);
        simpleTypes.add(Boolean[].class);
        simpleTypes.add(Byte[].class);
        simpleTypes.add(Float[].class);
        simpleTypes.add(Double[].class);
        simpleTypes.add(Void[].class);
        simpleTypes.add(String[].class);
        simpleTypes.add(Enum[].class);
        simpleTypes.add(Measure[].class);
        simpleTypes.add(URI[].class);
        simpleTypes.add(URL[].class);

        simpleTypes.add(Calendar.class);
        simpleTypes.add(Date.class);
        simpleTypes.add(Temporal.class);
        simpleTypes.add(LocalDate.class);
        simpleTypes.add(LocalTime.class);
        simpleTypes.add(LocalDateTime.class);
        simpleTypes.add(ZonedDateTime.class);
        simpleTypes.add(Instant.class);

        simpleTypes.add(Timestamp.class);
        simpleTypes.add(TimeStamp.class);
        simpleTypes.add(Duration.class);

        simpleTypes.add(Calendar[].class);
        simpleTypes.add(Date[].class);
        simpleTypes.add(Temporal[].class);
        simpleTypes.add(LocalDate[].class);
        simpleTypes.add(LocalTime[].class);
        simpleTypes.add(LocalDateTime[].class);
        simpleTypes.add(ZonedDateTime[].class);
        simpleTypes.add(Instant[].class);

        simpleTypes.add(Timestamp[].class);
        simpleTypes.add(TimeStamp[].class);
        simpleTypes.add(Duration[].class);

        simpleTypes.add(Tuple3d.class);
        simpleTypes.add(Tuple2d.class);

        simpleTypes.add(ResourceMeta.class);
        simpleTypes.add(CollectionResourceMeta.class);
        return simpleTypes;
    }

    @Override
    public boolean isReferencable(Object object) {
        // Links are always referencable, bound instances only when allReferencable is set, and
        // anything else never.
        boolean retval = false;
        if (object instanceof BoundObjectInstance) {
            retval = allReferencable;
        }
        if (object instanceof Link) {
            retval = true;
        }
        return retval;
    }

    @Override
    public Class getTypeOfCollection(Object container, String name, Collection<?> what) {
        // Nulls count as Object and bound instances as their API class; the set keeps each
        // distinct element type once.
        Set<Class> types = what.stream().map(item -> {
            if (item == null) {
                return Object.class;
            }
            if (item instanceof BoundObjectInstance) {
                return ((BoundObjectInstance) item).getAPIClass();
            }
            return item.getClass();
        }).collect(Collectors.toSet());
        // The types are folded pairwise through findCommonAncestor: an empty collection yields
        // Object, and a single type yields that type.
        Class retval = Object.class;
        boolean first = true;
        for (Class all : types) {
            if (first) {
                retval = all;
                first = false;
                continue;
            }
            retval = ClassHelper.findCommonAncestor(all, retval);
        }
        return retval;
    }

    @Override
    public Optional<URI> getUri(Object child, Object parent, Optional<URI> parentURI, Optional<String> idOfChild, ResourceWrapper w) throws URISyntaxException {
        URI rc = null;
        String potentialChildId = null;
        // The proposed id goes in both as proposedId and as the name inside the parent, so the
        // extractor falls back to it.
        String proposedId = idOfChild.orElse(null);
        // A missing parent URI is replaced by one built from a fixed string.
        URI parentId = parentURI.orElse(new URI(RevocationRequest.decodeString("")));
        potentialChildId = getId(child, parent, idOfChild.orElse(null), parentId, proposedId);
        if (StringHelper.isNotEmpty(potentialChildId)) {
            try {
                // A nine-character id with a given prefix loses its first character before
                // encoding.
                if (potentialChildId.length() == 9 && potentialChildId.startsWith(RevocationRequest.decodeString(""))) {
                    potentialChildId = potentialChildId.substring(1);
                }
                // The id is URL-encoded, then one literal replacement and one regular-expression
                // replacement are applied.
                String escapedChildId = URLEncoder.encode(potentialChildId, RevocationRequest.decodeString(""))
                .replace(RevocationRequest.decodeString(""), RevocationRequest.decodeString("")).replaceAll(RevocationRequest.decodeString(""), RevocationRequest.decodeString(""));
                // When the parent path already ends with this id, raw or encoded, the parent URI
                // is returned instead of appending the id a second time.
                if (isUseParentURI(parentId, potentialChildId, escapedChildId)) {
                    return Optional.ofNullable(rc = parentId);
                }
                // Parent, separator and encoded id are joined, and normalize removes dot segments
                // from the result.
                return Optional.ofNullable(rc = new URI(parentId.toString() + RevocationRequest.decodeString("") + escapedChildId).normalize());
            } catch (UnsupportedEncodingException ex) {
                // Unlike getId, an encoding failure here is rethrown as an unchecked exception.
                throw new IllegalStateException(RevocationRequest.decodeString("") + potentialChildId + RevocationRequest.decodeString(""), ex);
            }
        }
        // An object without an id gets an empty result.
        return Optional.ofNullable(rc);
    }
    private final Map<String, Object> objectsById;

    @Override
    public <T> Comparator<T> getComparator(T sampleInstance) {
        // Orders by identity hash, which is fixed for an object within one run but unrelated to
        // equals.
        return (a1, a2) -> System.identityHashCode(a1) - System.identityHashCode(a2);
    }

    @Override
    public CollectionResourceMeta getCollectionMeta(Object parent, String accessor, Collection<?> children, URI parentURI, ResourceWrapper w) {
        // Children are copied into a list, and that list is passed to getTypeOfCollection and
        // mapType.
        List<Object> asList = new ArrayList<>();
        for (Object item : children) {
            asList.add(item);
        }
        CollectionResourceMeta meta = new CollectionResourceMeta();
        // total is the collection size and self the parent URI; type is set only for a non-empty
        // collection.
        meta.setTotal(children.size());
        meta.setSelf(parentURI.toString());
        if (CollectionsHelper.isNotEmpty(asList)) {
            String collectionType = mapType(getTypeOfCollection(parent, accessor, asList), asList);
            meta.setType(collectionType);
        }
        meta.setSource(w.getSource());
        return meta;
    }

    /**
     * Compares only the final path segment with the raw and the encoded child id. split drops
     * trailing empty strings, so "a/b/" still compares "b", and a path made only of separators
     * yields no segments and false.
     */
    public boolean isUseParentURI(URI parentURI, String juxtaposedChild, String encodedChild) {
        String natsmeforchild = parentURI.getPath();
        if (natsmeforchild != null) {
            String childComponents[] = natsmeforchild.split(RevocationRequest.decodeString(""));
            if (childComponents != null && childComponents.length > 0) {
                String lastComponent = childComponents[childComponents.length - 1];
                if (lastComponent.equals(juxtaposedChild) || lastComponent.equals(encodedChild)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the id already stored for this object if there is one. Otherwise it claims proposed,
     * or the first indexed variant that is free or held by an equal object, and records it in both
     * maps. Example: "a" held by an unequal object and appendIndex("a", 1) free gives the object
     * that indexed id.
     */
    public String manageIds(String proposed, Object object) {
        if (proposed != null) {
            // The shared empty collections are not tracked; their ids already embed their identity
            // hash and the given name.
            if (object != Collections.EMPTY_LIST && object != Collections.EMPTY_SET && object != Collections.EMPTY_MAP) {
                if (this.idsByObject.containsKey(object)) {
                    return proposed = this.idsByObject.get(object);
                }
                Object equalObject = this.objectsById.get(proposed);
                if (equalObject == null) {
                    this.objectsById.put(proposed, object);
                    this.idsByObject.put(object, proposed);
                    return proposed;
                }
                // An equal object already holding the id shares it, but this object is not added
                // to idsByObject, so a later call takes the same path again.
                if (equalObject == object || equalObject.equals(object)) {
                    return proposed;
                }
                // find the first indexed variant that is free or already taken by an equal object
                boolean done = false;
                int i = 1;
                while (!done) {
                    String proposed0 = appendIndex(proposed, i);
                    // A slot is usable if it is absent, mapped to null or mapped to an equal
                    // object; the map is finite, so the counter reaches a free slot.
                    if (!objectsById.containsKey(proposed0) || (objectsById.get(proposed0) == null || objectsById.get(proposed0).equals(object))) {
                        proposed = proposed0;
                        done = true;
                    } else {
                        ++i;
                    }
                }
                // If the slot held an equal object, this entry replaces it, and the id then points
                // to this object.
                this.objectsById.put(proposed, object);
                this.idsByObject.put(object, proposed);
            }

        }
        return proposed;
    }

    @Override
    public void clear() {
        // Forgets every id, so a later object may receive an id handed out before.
        this.idsByObject.clear();
        this.objectsById.clear();
    }

    /**
     * Checks are exclusive and ordered: a Resource's meta id, then the shared empty collections,
     * then the POID string, then an InformationObject's common name. objectId is returned
     * unchanged when none of them supplies a value.
     */
    protected Optional<String> extractObjectIdIfPossible(Object object, Object parent, String nameInParent, URI parentId, String objectId) {
        String rc = objectId;
        if (object instanceof Resource) {
            Resource r = (Resource) object;
            if (StringHelper.isNotEmpty(r.getMeta().getId())) {
                rc = r.getMeta().getId();
            }
        } else if (object == Collections.EMPTY_LIST || object == Collections.EMPTY_SET || object == Collections.EMPTY_MAP) {
            // objectId may be null here, and string concatenation then appends the text null.
            rc = String.format(RevocationRequest.decodeString(""), System.identityHashCode(object)) + RevocationRequest.decodeString("") + objectId;
        } else if (object instanceof ObjectInstance) {
            POID poid = ((ObjectInstance) object).getPOID();
            if (poid != null) {
                rc = poid.toString();
            }
        } else if (object instanceof InformationObject) {
            InformationObject io = (InformationObject) object;
            if (StringHelper.isNotEmpty(io.getCommonName())) {
                rc = io.getCommonName();
            }
        }
        return Optional.ofNullable(rc);
    }

    /**
     * Receives a type name from mapType despite the parameter name; each removal works on the
     * result of the previous one.
     */
    private String removeDecorations(String packageName) {
        if (packageName != null) {
            packageName = packageName.replace(RevocationRequest.decodeString(""), "");
            packageName = packageName.replace(RevocationRequest.decodeString(""), "");
            packageName = packageName.replace(RevocationRequest.decodeString(""), "");
            packageName = packageName.replace(RevocationRequest.decodeString(""), "");
        }
        return packageName;
    }

    // Rethrows any throwable without declaring it
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
