/*
 * Builds the REST metadata for meta-model objects such as process models, activities, flow
 * bundles, parameters, participants, transitions and data schemas. That metadata covers the id,
 * the self URI, the type name, the source and the timestamp. getObjectMeta drives the work: it
 * calls getId (extractObjectIdIfPossible, then the id hint, then a hash or path fallback, then
 * manageIds), getUri (which rebuilds the URI from the root prefix of the parent path), getType
 * (which uses classNameMap) and isReferencable (which decides whether the self link is kept). A
 * single shared instance holds the class-name map, which the constructor fills. The comparator,
 * the direct-mapping type set and the attribute-descriptor override tell the serializer how to
 * order children, which values to write as they are, and which bean properties to expose.
 */
package org.bradetia.rest.service.meta;

import java.beans.IntrospectionException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.measure.Measure;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.erm.ActivityTemplate;
import org.bradetia.binding.erm.BoundingBox;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.Point;
import org.bradetia.binding.erm.PositionPlane;
import org.bradetia.binding.erm.PositionVector;
import org.bradetia.binding.erm.ProcessTemplate;
import org.bradetia.binding.erm.Transition;
import org.bradetia.binding.erm.Vector;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.model.meta.IdefActivity;
import org.bradetia.rest.model.meta.IdefFlowBundle;
import org.bradetia.rest.model.meta.Meta;
import org.bradetia.rest.model.meta.ProcessModel;
import org.bradetia.rest.service.meta.model.DataSchemaServerImpl;
import org.bradetia.rest.service.meta.model.IdefActivityServerImpl;
import org.bradetia.rest.service.meta.model.IdefFlowBundleServerImpl;
import org.bradetia.rest.service.meta.model.MetaServerImpl;
import org.bradetia.rest.service.meta.model.ProcessModelServerImpl;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

public class MetaSerializationConfig extends DefaultSerializationConfig {

    /**
     * Log4j logger; getUri uses it for a debug trace of each URI it computes and for an error when
     * a path segment is missing.
     */
    private static final Logger log = Logger.getLogger(MetaSerializationConfig.class);

    /**
     * The one shared instance; the constructor is private, so every caller gets this object and
     * its class-name map.
     */
    private final static org.bradetia.rest.service.meta.MetaSerializationConfig INSTANCE = new org.bradetia.rest.service.meta.MetaSerializationConfig();



    public static org.bradetia.rest.service.meta.MetaSerializationConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Maps an exact runtime class to the type name that getType reports, overriding the name that
     * getType derives from the class. It is filled once, in the constructor.
     */
    protected final Map<Class, String> classNameMap = new HashMap<>();

    /**
     * Private, so instances come only through getInstance; the class-name mapping must be filled
     * before getType is used.
     */
    private MetaSerializationConfig() {

        setClassNameMapping();
    }


    /**
     * Orders siblings by a natural name, so the output is stable. The type argument is ignored.
     * The branch is chosen from the exact class of the first element only, and the second element
     * is cast to that same class. Activities compare by their POID name, flow bundles and process
     * models by their name, and parameters and participants by their common name.
     */
    public <T> Comparator<T> getComparator(T type) {
        return (o1, o2) -> {
            if (o1.getClass().equals(IdefActivityServerImpl.class)) {
                IdefActivityServerImpl act1 = (IdefActivityServerImpl) o1;
                IdefActivityServerImpl act2 = (IdefActivityServerImpl) o2;
                return act1.getPOID().getName().compareTo(act2.getPOID().getName());
            } else if (o1.getClass().equals(IdefFlowBundleServerImpl.class)) {
                IdefFlowBundleServerImpl flow1 = (IdefFlowBundleServerImpl) o1;
                IdefFlowBundleServerImpl flow2 = (IdefFlowBundleServerImpl) o2;
                return flow1.getName().compareTo(flow2.getName());
            } else if (o1.getClass().equals(ProcessModelServerImpl.class)) {
                ProcessModelServerImpl pm1 = (ProcessModelServerImpl) o1;
                ProcessModelServerImpl pm2 = (ProcessModelServerImpl) o2;
                return pm1.getName().compareTo(pm2.getName());
            } else if (o1.getClass().equals(Parameter.class)) {
                Parameter parameter1 = (Parameter) o1;
                Parameter parameter2 = (Parameter) o2;
                return parameter1.getCommonName().compareTo(parameter2.getCommonName());
            } else if (o1.getClass().equals(Participant.class)) {
                Participant participant1 = (Participant) o1;
                Participant participant2 = (Participant) o2;
                return participant1.getCommonName().compareTo(participant2.getCommonName());
            } else
                // other types are ordered by identity hash code
                return System.identityHashCode(o1) - System.identityHashCode(o2);
        };
    }

    /**
     * Decides whether an object gets a self link; getObjectMeta clears self when this returns
     * false.
     */
    public boolean isReferencable(Object o) {
        boolean referencable = false;
        if (o instanceof ActivityTemplate ||
                o instanceof Parameter ||
                o instanceof Transition ||
                o instanceof Participant ||
                o instanceof ProcessTemplate ||
                o instanceof ProcessModelServerImpl ||
                o instanceof IdefFlowBundleServerImpl ||
                o instanceof IdefActivityServerImpl ||
                o instanceof Meta ||
                o instanceof DataSchemaServerImpl
                )
            referencable = true;
        // A collection counts as referencable when its element type cannot be determined (a null
        // type), or when the type is one of the listed model names. Collections of any other known
        // type get no self link.
        if (o instanceof Collection) {
            String type = getTypeOfCollection(null, null, (Collection) o);
            if (type == null)
                referencable = true;
            else if (type.equals("Parameter") || type.equals("Participant") || type.equals("Transition") || type.equals("Activity") || type.equals("DataSchema") || type.equals("ProcessModel") || type.equals("ProcessTemplate"))
                referencable = true;
        }
        return referencable;
    }


    /**
     * Produces the ResourceMeta for one object. optName is the field name under which the object
     * appears, if any. optRootObject marks the object that the request addressed directly, and w
     * supplies the source when the object carries none of its own.
     */
    public ResourceMeta getObjectMeta(final Object object, final Object ownerObject, final URI parentURI, final Optional<String> optName, final Optional<Object> optRootObject, final ResourceWrapper w) throws URISyntaxException {

        ResourceMeta meta = new ResourceMeta();

        // Model instances report the RCID of their own POID as the source; every other object
        // inherits the source of the wrapper.
        if (object instanceof ObjectInstance)
            meta.setSource(((ObjectInstance) object).getPOID().getRCID());
        else
            meta.setSource(w.getSource());

        String id;

        // A given name serves both as the field name and as the id hint. Without a name, only data
        // schemas and process models supply a hint, namely their own name; for other objects the
        // hint is null, and getId falls back further.
        if (optName.isPresent())
            id = getId(object, ownerObject, optName.orElse(null), parentURI, optName.get());
        else {
            /*
             *  Use the name of a data schema or process model as id hint
             */
            String objectName = null;
            if ( object instanceof DataSchema)
                objectName = ((DataSchema) object).getName();
            else if ( object instanceof ProcessModel )
                objectName = ((ProcessModel) object).getName();
            id = getId(object, ownerObject, optName.orElse(null), parentURI, objectName);
        }

        // A self URI is computed only when an id exists. An empty id leaves both the id and self
        // unset.
        if (StringHelper.isNotEmpty(id)) {
            meta.setId(id);

            URI uri = null;
            // getUri returns an empty Optional when it cannot build a URI, and then get() throws
            // NoSuchElementException. Both that exception and a NullPointerException are caught,
            // so the object is still described, just without a self link.
            try {
                uri = getUri(object, ownerObject, Optional.of(parentURI), optName, w).get();
            } catch (final NoSuchElementException | NullPointerException e) {
            }

            // The root object is described at the exact URI that was requested, not at a rebuilt
            // one.
            if (optRootObject.isPresent() && object.equals(optRootObject.get())) {
                uri = parentURI;
            }
            // A Link's own href takes precedence over any computed URI.
            if (object instanceof Link && ((Link)object).getHref() != null) {
                uri = ((Link)object).getHref();
            }

            if (uri != null) meta.setSelf(uri.normalize().toString());
        }

        meta.setType(getType(object));

        // This runs after self has been set, so non-referencable objects lose the URI even if one
        // was computed.
        if ( !isReferencable(object) )
            meta.setSelf(null);

        // Model instances take their timestamp from the VTS of their POID.
        if ( object instanceof ObjectInstance ) {
            final TimeStamp vts = ((ObjectInstance)object).getPOID().getVTS();
            meta.setTimestamp(vts.toInstant());
        }

        // Process models also take their timestamp from the model's own timestamp. This runs
        // second, so it wins if an object is also an ObjectInstance.
        if ( object instanceof ProcessModel ) {
            final TimeStamp timeStamp = ((ProcessModelServerImpl)object).getTimeStamp();
            meta.setTimestamp(timeStamp.toInstant());
        }

        return meta;
    }


    /**
     * Builds the metadata for a collection-valued field. The total is the full size of the
     * collection, and self is the normalized URI that was passed in.
     */
    public CollectionResourceMeta getCollectionMeta(final Object ownerObject, final String fieldName, final Collection<?> collection, final URI uri, final ResourceWrapper w) {

        // Copies the collection into a list, so the type lookup receives a List whatever the
        // original collection was.
        final List<?> itemList = new ArrayList<>(collection);

        final CollectionResourceMeta meta = new CollectionResourceMeta();
        meta.setTotal(collection.size());
        meta.setSelf(uri.normalize().toString());
        // The type is set only for a non-empty collection; an empty one keeps no type.
        if (!itemList.isEmpty()) {
            final String type = getTypeOfCollection(ownerObject, fieldName, itemList);
            meta.setType(type);
        }
        meta.setSource(w.getSource());
        return meta;

    }


    /**
     * Resolves an id in order: the extracted id, then idHint, then a fallback, and finally
     * manageIds. Example: a plain object with a hashCode of 255 and no id or hint gets
     * "#000000ff". A collection under the path "/v1/processModels" gets "processModels", the last
     * path segment; if the path ends with "/", that segment is empty.
     */
    public String getId(Object o, Object ownerObject, final String fieldName, URI parentURI, String idHint) {
        String id = (String) extractObjectIdIfPossible(o, ownerObject, fieldName, parentURI, idHint).orElse(idHint);

        if (id == null) {
            if (!(o instanceof Collection<?>) && !(o instanceof Map<?, ?>))
                id = String.format("#%08x", o.hashCode());
            else
                id = parentURI.getPath().substring(parentURI.getPath().lastIndexOf('/')+1);
        }
        id = manageIds(id, o);
        return id;
    }

    @Override
    public String manageIds(final String id, Object o) {
        return super.manageIds(id, o);
    }

    public Optional<URI> getUri(final Object o, final Object ownerObject, Optional<URI> optParentURI, final Optional<String> optName, final ResourceWrapper w) throws URISyntaxException {
        URI uri = null;

        if (optParentURI.isPresent()) {
            final URI parentURI = optParentURI.get();
            String name = null;
            if (optName.isPresent()) {
                name = optName.get();

                // The literal name "null" is treated as having no name at all, so it is used
                // neither as a field name nor as an id hint.
                if (name.equals("null")) name = null;
            }
            String id = getId(o, ownerObject, name, parentURI, name);
            if (id != null) {
                if (!(o instanceof Collection<?>) && !(o instanceof Map<?, ?>)) {
                    List<String> uriParts = Arrays.asList(parentURI.normalize().toString().split("/"));
                    StringBuilder parentURIStr = new StringBuilder();
                    boolean run = true;
                    int nbr = 0;
                    // Appends segments until the segment after "meta" starts with "v". Afterwards
                    // nbr points one past the version segment. If no such segment exists, the
                    // whole path is copied, the marker text is appended, and nbr equals the number
                    // of parts.
                    while (run) {
                        parentURIStr.append(uriParts.get(nbr)).append("/");
                        if (nbr > 0 && uriParts.get(nbr - 1).equals("meta") && uriParts.get(nbr).startsWith("v"))
                            run = false;
                        nbr++;
                        if (nbr > uriParts.size() - 1 && run) {
                            run = false;
                            parentURIStr.append("[ROOTURI_NOT_FOUND]");
                        }
                    }

                    String encodedId;
                    // The id is form-encoded, so characters such as spaces or slashes in a name
                    // cannot change the path structure.
                    try {
                        encodedId = URLEncoder.encode(id, "UTF-8");
                    } catch (final UnsupportedEncodingException ex) {
                        throw new IllegalStateException("should not happen: UTF-8 encoding is not supported", ex);
                    }
                    // Process models and data schemas sit directly under the root, in their own
                    // collection segment. optParentURI is also replaced here, so the else branch
                    // below builds its URI from this collection URI and not from the original
                    // parent.
                    if (o instanceof ProcessModelServerImpl) {
                        String uriAddition = "processModels/";
                        optParentURI = Optional.of(new URI(parentURIStr + "/" + uriAddition).normalize());
                        parentURIStr.append(uriAddition);
                        uri = new URI(parentURIStr + encodedId).normalize();
                    } else if (o instanceof DataSchemaServerImpl) {
                        String uriAddition = "dataSchemas/";
                        optParentURI = Optional.of(new URI(parentURIStr + "/" + uriAddition).normalize());
                        parentURIStr.append(uriAddition);
                        uri = new URI(parentURIStr + encodedId).normalize();
                    }

                    // When the parent path holds "processModels/<model>" right after the root,
                    // children of that model are placed under it by their kind: activities,
                    // parameters, flowBundles or mechanisms. Other object types in this path keep
                    // whatever URI was set above.
                    if (uriParts.size() > nbr && uriParts.get(nbr).equals("processModels")) {
                        if (uriParts.size() > nbr + 1) {
                            String uriAddition = "processModels/";
                            try {
                                uriAddition += uriParts.get(nbr + 1) + "/";
                            } catch (Exception ex) {
                                log.error("additional part of URI expected after /processModels/ but not found.", ex);
                            }

                            if (o instanceof IdefActivityServerImpl) {
                                uri = new URI(parentURIStr + uriAddition + "activities/" + encodedId);
                            }
                            if (o instanceof Parameter) {
                                uri = new URI(parentURIStr + uriAddition + "parameters/" + encodedId);
                            }
                            if (o instanceof IdefFlowBundleServerImpl) {
                                uri = new URI(parentURIStr + uriAddition + "flowBundles/" + encodedId);
                            }
                            if (o instanceof Participant) {
                                uri = new URI(parentURIStr + uriAddition + "mechanisms/" + encodedId);
                            }
                        }
                    } else {
                        // nbr - 2 is the segment before the version segment, normally "meta". An
                        // object whose encoded id equals that segment maps to the root prefix
                        // itself; any other object is appended to the parent, with a trailing
                        // slash.
                        if (encodedId.equals(uriParts.get(nbr - 2))) {
                            uri = new URI(parentURIStr.toString() + "/").normalize();
                        } else {
                            uri = new URI(optParentURI.get().toString() + "/" + encodedId + "/").normalize();
                        }
                    }
                } else {
                    /*
                     *  We want a consistent path for
                     *    /v1/processModels/testModel/activities/ParkingSpotter/controls
                     *  and
                     *    /v1/processModels/testModel/activities[ParkingSpotter]/controls
                     *  but called from different points in the tree!
                     */
                    if (parentURI.getPath().contains("/activities") && id.equals("parameters"))
                        id = "controls";

                    try {
                        uri = new URI(parentURI.toString() + "/" + URLEncoder.encode(id,  "UTF-8") + "/").normalize();
                    } catch (final UnsupportedEncodingException ex) {
                        throw new IllegalStateException("should not happen: UTF-8 encoding not supported", ex);
                    }
                }
            }
        }

        if (log.isDebugEnabled()) log.debug("parentURI " + optParentURI + ", name " + optName + " -> uri = " + uri);

        return Optional.ofNullable(uri);
    }


    /**
     * Lists the types that the serializer writes as plain values and does not expand into
     * resources: primitives and their wrappers, strings, measures, date and time types, arrays of
     * each, metadata objects and geometry or key-value types. A new set is built on every call.
     */
    public Set<Class> getDirectMappingTypes() {
        Set<Class> directMappingTypes = new HashSet<>();
        directMappingTypes.add(java.lang.Integer.TYPE);
        directMappingTypes.add(java.lang.Long.TYPE);
        directMappingTypes.add(java.lang.Character.TYPE);
        directMappingTypes.add(java.lang.Boolean.TYPE);
        directMappingTypes.add(java.lang.Byte.TYPE);
        directMappingTypes.add(java.lang.Float.TYPE);
        directMappingTypes.add(java.lang.Double.TYPE);
        directMappingTypes.add(java.lang.Void.TYPE);
        directMappingTypes.add(Integer.class);
        directMappingTypes.add(Long.class);
        directMappingTypes.add(Character.class);
        directMappingTypes.add(Boolean.class);
        directMappingTypes.add(Byte.class);
        directMappingTypes.add(Float.class);
        directMappingTypes.add(Double.class);
        directMappingTypes.add(Void.class);
        directMappingTypes.add(String.class);
        directMappingTypes.add(Measure.class);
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
        directMappingTypes.add(Measure[].class);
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

        directMappingTypes.add(ResourceMeta.class);
        directMappingTypes.add(CollectionResourceMeta.class);
        directMappingTypes.add(BoundingBox.class);
        directMappingTypes.add(KeyValue.class);
        directMappingTypes.add(Point.class);
        directMappingTypes.add(PositionPlane.class);
        directMappingTypes.add(PositionVector.class);
        directMappingTypes.add(Vector.class);

        return directMappingTypes;
    }

    @Override
    protected Optional<String> extractObjectIdIfPossible(final Object o, final Object ownerObject, final String fieldName, URI parentURI, String idHint) {
        String id = null;
        if (o instanceof Resource) {
            Resource r = (Resource) o;
            if (StringHelper.isNotEmpty(r.getMeta().getId())) {
                id = r.getMeta().getId();
            }
        } else if (o instanceof Meta) {
            id = "meta";
        } else if (o instanceof ProcessTemplate) {
            id = ((ProcessTemplate) o).getPOID().getObjectName();
        } else if (o instanceof Parameter) {
            id = ((Parameter) o).getCommonName();
        } else if (o instanceof Participant) {
            id = ((Participant) o).getCommonName();
        } else if (o instanceof Transition) {
            id = ((Transition) o).getCommonName();
            // Transition names keep only the text after the first dot. For example, "model.flow1"
            // becomes "flow1", and "a.b.c" becomes "b.c".
            if (id.contains(".")) {
                id = id.substring(id.indexOf('.')+1, id.length());
            }
        } else  if (o instanceof ProcessModelServerImpl) {
            id = ((ProcessModelServerImpl) o).getName();
        } else if (o instanceof IdefFlowBundleServerImpl) {
            id = ((IdefFlowBundleServerImpl) o).getName();
        } else if (o instanceof IdefActivityServerImpl) {
            id = ((IdefActivityServerImpl) o).getPOID().getObjectName();
        } else if (o instanceof DataSchemaServerImpl) {
            id = ((DataSchemaServerImpl) o).getName();
        } else if (o instanceof InformationObject) {
            InformationObject io = ((InformationObject) o);
            // An information object with an empty common name yields no id, and getId then falls
            // back to the hint.
            if (StringHelper.isNotEmpty(io.getCommonName())) {
                id = io.getCommonName();
            }
        } else if (o instanceof Collection<?> || o instanceof Map<?, ?>) {
            Collection col;
            if (o instanceof Collection<?>) {
                col = (Collection<?>) o;
            }
            else {
                col = ((Map<?, ?>) o).values();
            }
            String type = getTypeOfCollection(ownerObject, fieldName, col);
            // A null type is replaced by an empty string, so the switch below does not get null
            // and the case goes to default.
            if (type == null)
                type = "";
            switch (type) {
                case "Parameter":
                    // Parameters nested in an activity or transition path keep the given hint,
                    // which lets the caller's field name (such as "parameters") stand. Anywhere
                    // else they are named "parameters", unless the path already contains that
                    // segment; in that case id stays null, and getId uses the hint.
                    if ( parentURI.getPath().contains("activities") ) {
                        id = idHint; // leave it as it has been given
                    } else if ( parentURI.getPath().contains("transitions") ) {
                        id = idHint; // leave it as it has been given
                    } else if ( !parentURI.getPath().contains( "parameters") )
                        id = "parameters";
                    break;
                case "Participant":
                    if ( !parentURI.getPath().contains( "mechanisms") )
                        id = "mechanisms";
                    break;
                case "Transition":
                    // A collection of transitions is exposed as "flowBundles", unless the path
                    // already contains "transitions".
                    if ( !parentURI.getPath().contains( "transitions") )
                        id = "flowBundles";
                    break;
                case "ProcessTemplate":
                    // Activity templates are named "activities" at the top level; inside an
                    // activities path they keep the given hint.
                    if ( !parentURI.getPath().contains( "activities") )
                        id = "activities";
                    else
                        id = idHint; // leave it as it has been given
                    break;
                case "ProcessModel":
                    id = "processModels";
                    break;
                case "DataSchema":
                    id = "dataSchemas";
                    break;
                default:
                        // Any other element type uses the inherited id extraction, and an empty
                        // result becomes null.
                        id = super.extractObjectIdIfPossible(o, ownerObject, fieldName, parentURI, idHint).orElse(null);
                }
        }
        return Optional.ofNullable(id);
    }


    @Override
    public String getTypeOfCollection(final Object ownerObject, final String fieldName, final Collection<?> itemList) {
              // Delegates to the inherited element-type detection; isReferencable,
              // getCollectionMeta and extractObjectIdIfPossible depend on its type names, such as
              // "Parameter".
              return super.getTypeOfCollection(ownerObject, fieldName, itemList);
    }


    /**
     * Keys are exact runtime classes, because getType looks them up with o.getClass(), not with
     * instanceof.
     */
    private void setClassNameMapping(){
        classNameMap.put(Meta.class, "Meta");
        classNameMap.put(ProcessModelServerImpl.class, "ProcessModel");
        classNameMap.put(IdefFlowBundleServerImpl.class, "Transition");
        classNameMap.put(IdefActivityServerImpl.class, "ProcessTemplate");
        classNameMap.put(DataSchemaServerImpl.class, "DataSchema");
    }


    /**
     * Names the resource type. Information objects use the simple name of their API class. Meta,
     * process model, activity and flow bundle implementations return their interface name at once,
     * so neither the "TGEBImpl" stripping nor the class map applies to them. Any other object uses
     * its own simple name, with that suffix removed.
     */
    public String getType(Object o) {
        String type;
        if (o instanceof InformationObject)
            type = ((InformationObject) o).getAPIClass().getSimpleName();
        else if (o instanceof MetaServerImpl)
            return Meta.class.getSimpleName();
        else if (o instanceof ProcessModelServerImpl)
            return ProcessModel.class.getSimpleName();
        else if (o instanceof IdefActivityServerImpl)
            return IdefActivity.class.getSimpleName();
        else if (o instanceof IdefFlowBundleServerImpl)
            return IdefFlowBundle.class.getSimpleName();
        else
            type = o.getClass().getSimpleName();

        type = type.replace("TGEBImpl", "");

        // The class map is reached only by objects not caught by the early returns above. For
        // example, a DataSchemaServerImpl is reported as "DataSchema".
        if ( classNameMap.containsKey(o.getClass()))
            type = classNameMap.get(o.getClass());
        return type;
    }


    @Override
    public Map<String, AttributeDescriptor> getAttributeDescriptorMap(final Object object, final Map<ResourceSerializer.FilterExpressionType, Object> filterExpressions) throws IntrospectionException {
        if ( object instanceof IdefActivity ) {
            return AttributeExtractor.getAttributesViaBeanInfo( IdefActivity.class, ProcessTemplate.class );
        } else if ( object instanceof IdefFlowBundle ) {
            return AttributeExtractor.getAttributesViaBeanInfo( IdefFlowBundle.class, Transition.class );
        } else if ( object instanceof Parameter ) {
            // For parameters and participants, only writable properties are kept. The map is
            // rebuilt by stream collection, and its unique keys mean toMap never meets a
            // duplicate.
            return (Map) (AttributeExtractor.getAttributesViaBeanInfo(Parameter.class, BoundObjectInstance.class)
                    .entrySet().stream()
                    .filter(e -> e.getValue().isWritable())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
            );
        } else if ( object instanceof Participant ) {
            return (Map) (AttributeExtractor.getAttributesViaBeanInfo(Participant.class, BoundObjectInstance.class)
                    .entrySet().stream()
                    .filter(e -> e.getValue().isWritable())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
            );

        }

        // All other objects use the inherited property discovery, with the given filter
        // expressions.
        return super.getAttributeDescriptorMap( object, filterExpressions );
    }
}
