package org.bradetia.rest.service.meta;

import java.io.IOException;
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
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.measure.Measure;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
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
import org.bradetia.directory.schema.Organization;
import org.bradetia.jdict.Field;
import org.bradetia.rest.base.RestHelper;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.base.resource.Resource;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.rest.service.meta.mapping.JDictSchemaToJSONWriter;
import org.bradetia.rest.service.meta.model.DataSchemaServerImpl;
import org.bradetia.util.StringHelper;
import org.bradetia.util.TimeStamp;

/**
 * Serialization config for the REST representation of the JDict data schema.
 *
 * <p>It adds the specifics of the jdict schema representation, i.e.
 * <ul>
 * <li>IDs and resource URLs of types and properties</li>
 * <li>type names of objects and collections</li>
 * <li>filtering and renaming of attributes</li>
 * </ul>
 */
public class JdictSerializationConfig extends DefaultSerializationConfig {

    private static final Logger log = Logger.getLogger(JdictSerializationConfig.class);

    /**
     * These maps are shared by every getId call on this instance. Uniqueness therefore holds per
     * config instance, and entries are never removed.
     */
    Map<String, Object> idToObject = new HashMap<>();
    Map<Object, String> objectToId = new HashMap<>();

    /**
     * Return object meta, i.e. ID, self URI and type of the object.
     *
     * @param o
     * @param ownerObject
     * @param parentURI
     * @param optName
     * @param optRootObject
     * @param w
     * @return
     */
    public ResourceMeta getObjectMeta(Object o, Object ownerObject, URI parentURI, Optional<String> optName, Optional<Object> optRootObject, ResourceWrapper w) throws URISyntaxException {
        ResourceMeta meta = new ResourceMeta();

        //
        // Extract the object ID
        //
        String id;
        // The name serves both as the field name and as the ID hint.
        if (optName.isPresent()) {
            id = getId(o, ownerObject, optName.orElse(null), parentURI, optName.get()); // the name is passed as ID hint.
        } else {
            id = getId(o, ownerObject, optName.orElse(null), parentURI, null); // no ID was given.
        }
        if (StringHelper.isNotEmpty(id)) {
            meta.setId(id);

            //
            // Extract the object's canonical URI from its ID and its context (if any) it is nested in
            // However, for Link objects we just use the URI provided in the link.
            //
            URI uri = getUri(o, ownerObject, Optional.of(parentURI), optName, w).get();
            if ((o instanceof Link) && (((Link) o).getHref() != null)) {
                uri = ((Link) o).getHref();
            }
            meta.setSelf(uri.toString());
        }

        meta.setType(getType(o));

        // Self is cleared after it was computed, so non-referencable objects keep their ID and
        // type but get no link.
        if (!isReferencable(o)) {
            meta.setSelf(null);
        }
        return meta;
    }

    /**
     * Returns meta information of a collection consisting of items of the same type (collection meta).
     *
     * @param ownerObject complex object that contains a collection
     * @param fieldName   name of collection field (field of ownerObject that contains object)
     * @param object      collection of items
     * @param uri         default uri of the collection
     * @param w
     */
    public CollectionResourceMeta getCollectionMeta(Object ownerObject, String fieldName, Collection<?> object, URI uri, ResourceWrapper w) {

        Collection collection = object;
        // Collection meta data
        List<Object> itemList = new ArrayList<>(collection);

        CollectionResourceMeta meta = new CollectionResourceMeta();
        // The total is the full collection size, since the whole collection is copied into the
        // item list.
        meta.setTotal(collection.size());

        meta.setSelf(uri.toString());
        // Meta data of collection items
        String type = getTypeOfCollection(ownerObject, fieldName, itemList);
        meta.setType(type);

        return meta;
    }


    /**
     * Returns a set of all classes that are directly mapped to a json representation, i.e. that are not transformed to a REST resource.
     *
     * @return set of classes.
     */
    public Set<Class> getDirectMappingTypes() {
        Set<Class> directMappingTypes = new HashSet<>();
        //
        // Primitives
        directMappingTypes.add(int.class);
        directMappingTypes.add(long.class);
        directMappingTypes.add(char.class);
        directMappingTypes.add(boolean.class);
        directMappingTypes.add(byte.class);
        directMappingTypes.add(float.class);
        directMappingTypes.add(double.class);
        directMappingTypes.add(void.class);
        //
        // Object wrappers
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
        //
        // Primitive arrays
        directMappingTypes.add(int[].class);
        directMappingTypes.add(long[].class);
        directMappingTypes.add(char[].class);
        directMappingTypes.add(boolean[].class);
        directMappingTypes.add(byte[].class);
        directMappingTypes.add(float[].class);
        directMappingTypes.add(double[].class);
        directMappingTypes.add(void.class);
        //
        // Object wrapper arrays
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
        //
        // Time and date types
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

        //
        // Time and date types as arrays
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

        //
        // JSON Structure types
        directMappingTypes.add(ResourceMeta.class);
        directMappingTypes.add(CollectionResourceMeta.class);

        //
        // Domain types
        directMappingTypes.add(BoundingBox.class);
        directMappingTypes.add(KeyValue.class);
        directMappingTypes.add(Point.class);
        directMappingTypes.add(PositionPlane.class);
        directMappingTypes.add(PositionVector.class);

        //
        // Java builtins
        directMappingTypes.add(Vector.class);
        directMappingTypes.add(StringBuffer.class);

        return directMappingTypes;
    }

    /**
     * Only these schema and process types receive a self link in their meta.
     */
    public boolean isReferencable(Object o) {
        boolean referencable = false;
        if ((o instanceof org.bradetia.jdict.Class)
                || (o instanceof Field)
                || (o instanceof Organization)
                || (o instanceof ActivityTemplate)
                || (o instanceof Parameter)
                || (o instanceof Transition)
                || (o instanceof Participant)
                || (o instanceof ProcessTemplate)
                || (o instanceof DataSchemaServerImpl)) {
            referencable = true;
        }
        return referencable;
    }

    /**
     * Return id of object.
     *
     * The ID is extracted from the object if possible, otherwise the hint is used.
     * If neither is available, a generic ID is derived from the object's class.
     * The ID is URL encoded and made unique.
     *
     * @param o object to check for an ID
     *
     * @return the ID
     */
    public String getId(Object o, Object ownerObject, String fieldName, URI parentURI, String idHint) {
        // calculate Object ID
        String id = nameIsPrio(idHint)
                ? idHint
                : extractObjectIdIfPossible(o, ownerObject, fieldName, parentURI, idHint).orElse(idHint);

        // Spaces become %20 rather than the "+" that URLEncoder produces, so the ID can be used as
        // a path segment. For example, "my type" becomes "my%20type".
        String transformedId = null;
        try {
            if (id != null) {
                // transform the ID to be safely usable in URLs.
                transformedId = URLEncoder.encode(id, "UTF-8").replace("+", "%20");
            }
        } catch (UnsupportedEncodingException ex) {
            log.error(id + " cannot be cast to url.");
        }
        if (StringHelper.isNotEmpty(transformedId)) {
            id = transformedId;
        }
        // The fallback is built from the object's class, so o must be non-null whenever neither
        // the extracted ID nor the hint is available.
        if (id == null) {
            id = "anyInstanceOf" + o.getClass().getSimpleName();
        }
        // Only the fallback ID reaches preprocessId, which keeps URLEncoder's "+" for spaces.
        // Encoded IDs are not encoded a second time.
        if (StringHelper.isNullOrEmpty(transformedId)) {
            id = preprocessId(id);
        }

        // make sure the ID is unique
        id = manageIds(id, o);
        return id;
    }

    /**
     * Management of duplicated and modified IDs.
     *
     * @param id
     * @param o
     * @return
     */
    @Override
    public String manageIds(String id, Object o) {
        // The ID is kept if it is unused or already mapped to the same object.
        // If it is mapped to another object, a numbered suffix is appended
        // until a free ID or one mapped to an equal object is found.
        if (id != null) {
            // The first check compares by identity, but the suffix loop accepts a taken suffix
            // when its object is equal by equals(). For example, if "Person" and "Person_#1" are
            // both held by other objects, a third object gets "Person_#2". An object equal to the
            // one at "Person_#1" reuses that ID.
            if (idToObject.containsKey(id)) {
                if (idToObject.get(id) != o) {
                    // find unique id
                    int nbr = 1;
                    boolean run = true;
                    while (run) {
                        String newId = id + "_#" + nbr;
                        if (idToObject.containsKey(newId)) {
                            if ((idToObject.get(newId) != null) && !idToObject.get(newId).equals(o)) {
                                nbr++;
                            } else {
                                id = id + "_#" + nbr;
                                run = false;
                            }
                        } else {
                            id = id + "_#" + nbr;
                            run = false;
                        }
                    }
                    idToObject.put(id, o);
                    objectToId.put(o, id);
                }
            } else {
                idToObject.put(id, o);
                objectToId.put(o, id);
            }
        }
        return id;
    }

    /**
     * Unlike getId, this keeps URLEncoder's "+" for spaces. For example, "a b" becomes "a+b".
     */
    private String preprocessId(String id) {
        try {
            id = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException("this can not happen - utf enconding always works");
        }
        return id;
    }

    @Override
    protected Optional<String> extractObjectIdIfPossible(Object o, Object ownerObject, String fieldName, URI parentURI, String idHint) {
        String id = null;

        if ((o instanceof List) && ((List) o).isEmpty()) {
            Object o2 = null;
        }

        // fix ID if its a resource
        if (o instanceof Resource) {
            if (StringHelper.isNotEmpty(((Resource) o).getMeta().getId())) {
                id = ((Resource) o).getMeta().getId();
            }
        } else if (o instanceof ObjectInstance) {
            // case object cannot be resolved from the service (i.e. it is not in the DB and has no ID.
            POID poid = ((ObjectInstance) o).getPOID();
            if (poid != null) {
                id = poid.toString();
            }
        }

        //
        // Check for all object types which can create components with name
        // to check whether this component's name can be used as ID
        //
        if (o instanceof DataSchemaServerImpl) {
            id = ((DataSchemaServerImpl) o).getName();
        } else if (o instanceof InformationObject) {
            if (StringHelper.isNotEmpty(((InformationObject) o).getCommonName())) {
                id = ((InformationObject) o).getCommonName();
            }
        } else if (o instanceof Field) {
            // For example, field "name" declared in class "Person" gives "propertyNameOfPerson".
            id = "property" +
                    StringHelper.toFirstCharUpperCase(((Field) o).getName()) +
                    "Of" +
                    StringHelper.toFirstCharUpperCase(((Field) o).getDeclaringClass().getSimpleName());
        } else if (o instanceof org.bradetia.jdict.Class) {
            id = ((org.bradetia.jdict.Class) o).getSimpleName();
        } else if (o instanceof Class) {
            id = ((Class) o).getSimpleName();
        } else if ((o instanceof List) || (o instanceof Set)) {
            // This may throw UnsupportedOperationException when an owner and field name are given
            // that getTypeOfCollection does not support.
            String typeOfCollection = getTypeOfCollection(ownerObject, fieldName, (Collection) o);
            if ((typeOfCollection != null)   && typeOfCollection.equals("Type") ) {
                 id = "types";
            }
        }

        return Optional.ofNullable(id);
    }

    /**
     * Returns true if the name has precedence as ID.
     *
     * @param name
     * @return
     */
    private boolean nameIsPrio(String name) {
       boolean prio = false;
        return prio;
    }

    /**
     * Manually implement some specific ways of serialization.
     *
     * @param inputObject
     * @param parentObject
     * @param name
     * @return
     */
    public Object applySpecialActions(Object inputObject, Object parentObject, String name) {
        Object returnObject = inputObject;

        if (parentObject instanceof Field) {
            // A class reference on a property is emitted as its plain name only for built-in
            // types, after collection markers are stripped. Any other class is returned unchanged.
            if ("declaringClass".equals(name) || "type".equals(name)) {
               String  type = "";
               if( inputObject instanceof org.bradetia.jdict.Class) {
                   type = ((org.bradetia.jdict.Class) inputObject).getSimpleName();
               }
               if (inputObject instanceof Class) {
                   type = ((Class) inputObject).getSimpleName();
               }
                if (RestHelper.getBuiltInTypeNames().contains(JDictSchemaToJSONWriter.removeCollectionSymbols(type))) {
                    returnObject = type;
                }
            }
        }
        return returnObject;
    }

    /**
     * Map name of field to custom values.
     *
     * @param inputObject
     * @param parentObject
     * @param name
     * @return
     */
    public String nameMapping(Object inputObject, Object parentObject, String name) {
        String retName = name;
        if (inputObject instanceof List) {
            // This rename matches the "properties" field case in getTypeOfCollection and the
            // "/properties" URI segments.
            if  (((parentObject instanceof org.bradetia.jdict.Class) && name.equals("fields"))) {
                retName = "properties";
            }
        }
        return retName;
    }

    /**
     * Method extracts the URI from the object's context.
     *
     * @param o            object
     * @param ownerObject
     * @param optParentURI parent URI (maybe included in meta data of parent if available)
     * @param optName      the name of the field providing the object
     * @param w
     * @return URI of the object
     */
    public Optional<URI> getUri(Object o, Object ownerObject, Optional<URI> optParentURI, Optional<String> optName, ResourceWrapper w) throws URISyntaxException {
        URI uri = null;

        String name = null;
        if (optName.isPresent()) {
            name = optName.get();
        }

        if (optParentURI.isPresent()) {
            URI parentUri = optParentURI.get();
            if ((o instanceof DataSchemaServerImpl) ) {
                DataSchemaServerImpl ds = (DataSchemaServerImpl) o;
                // The schema version is carried as a query parameter. For example, version 2 gives
                // "<parent>?version=2"; with no version the parent URI is kept.
                uri = new URI(parentUri.toString() + Optional.ofNullable(ds.getVersion()).map(v -> "?version=" + v).orElse("")).normalize();
            } else if (parentUri.getPath().contains("/types")) {
                if (parentUri.getPath().contains("/properties")) {
                    if (!((o instanceof org.bradetia.jdict.Class) || (o instanceof Field))) {
                            if ((name != null) && name.equals("properties")) {
                                uri = parentUri;
                            } else if (name != null) {
                                uri = new URI(parentUri.toASCIIString() + "/" + name).normalize();
                            } else {
                                throw new IllegalStateException("name is null");

                            }
                    } else {
                        if (o instanceof Field) {
                            Field field = (Field) o;
                            if ((name != null) && (name.equals("type"))) {
                                String typeName = ((Field) o).getType().getSimpleName();
                                // split cuts at the first "/types", so a property's type link
                                // always points to the schema's top-level types. For example,
                                // ".../schema/types/Person/properties" with type Address gives
                                // ".../schema/types/Address".
                                uri = new URI(parentUri.toASCIIString().split("/types")[0] + "/types/" + preprocessId(typeName)).normalize();
                            } else {
                                if (field.getName().equals("properties")) {
                                    uri = parentUri;
                                } else if (parentUri.toASCIIString().endsWith(field.getName())) {
                                    uri = parentUri;
                                } else {
                                    uri = new URI(parentUri + "/" + preprocessId(field.getName())).normalize();
                                }
                            }
                        } else {
                            String typeName = ((org.bradetia.jdict.Class) o).getSimpleName();
                            uri = new URI(parentUri.toASCIIString().split("/types")[0] + "/types/" + preprocessId(typeName)).normalize();
                        }
                    }
                } else if (name == null) {
                    uri = parentUri;
                } else {
                    String baseUriStr = parentUri.toASCIIString().split("/types")[0];
                    if ((o instanceof org.bradetia.jdict.Class) && ((org.bradetia.jdict.Class) o).getSimpleName().equals(name)) {
                        uri = new URI(baseUriStr + "/types/" + preprocessId(name));
                    } else if (name.equals("types") && (o instanceof Collection)) {
                        uri = new URI(baseUriStr + "/types");
                    } else {
                        try {
                            // This throws IndexOutOfBoundsException when the parent has "/types"
                            // but nothing after a "/types/" segment, for example a path ending in
                            // "/types". The catch below then builds the URI from the parent as is.
                            String type = parentUri.toASCIIString().split("/types/")[1];
                            // All slashes in the remainder are removed. For example, a parent
                            // ".../types/Person/" with name "age" yields
                            // ".../types/Person/properties/age".
                            parentUri = new URI(baseUriStr + "/types/" + type.replace("/", ""));

                                    if (name.equals("properties")) {
                                            uri = new URI(parentUri.toASCIIString() + "/properties");
                            } else {
                                uri = new URI(parentUri.toASCIIString() + "/properties/" + preprocessId(name));
                            }
                        } catch (IndexOutOfBoundsException ex) {
                            if (o instanceof org.bradetia.jdict.Class) {
                                uri = new URI(parentUri.toASCIIString() + "/" + preprocessId(((org.bradetia.jdict.Class) o).getSimpleName()));
                            }
                            if (o instanceof Field) {
                                Field field = (Field) o;
                                uri = new URI(parentUri.toASCIIString() + "/" + field.getDeclaringClass().getSimpleName() + "/properties/" + preprocessId(field.getName()));
                            }
                        }
                    }
                }
            } else if (o instanceof org.bradetia.jdict.Class) {
                    uri = new URI(parentUri.toString() + "/types/" + preprocessId(((org.bradetia.jdict.Class) o).getSimpleName()));
                } else if (o instanceof Field) {
                    uri = new URI(parentUri.toString() + "/types/" + preprocessId(((Field) o).getType().getSimpleName()));
                } else if (o instanceof Set) {
                    uri = new URI(parentUri.toString() + "/types");
                }
        } else {
            log.error("Parent Uri not defined. This should not happen.");
            throw new IllegalStateException("cannot determine parent URI of " + o);
        }

        // No exception is thrown only for a Field whose parent path ends in "types" and whose type
        // name is a built-in name. In that case an empty Optional is returned.
        if ((uri == null) && 
                (!optParentURI.isPresent() || !optParentURI.get().getPath().endsWith("types") || !(o instanceof Field) || !namesOfDirectMappingClasses().contains(((Field) o).getType().getSimpleName()))) {
            uri = new URI("notset:NOTSET");
            log.error("URI could not be set. This should not happen.");
            throw new IllegalStateException("cannot determine URI of " + o);
        }

        if (uri != null) {
            uri = new URI(uri.toASCIIString().replace("//", "/").replace("http:/", "http://").replace("https:/", "https://"));
        }
        return Optional.ofNullable(uri);
    }

    /**
     * Returns the type of the object as String.
     *
     * @param o object
     * @return type
     */
    public String getType(Object o) {
        String type;
        if (o instanceof InformationObject) {
            type = ((InformationObject) o).getAPIClass().getSimpleName();
        } else {
            // The package prefix is stripped but the enclosing class is not, so nested classes
            // keep "Outer$Inner".
            type = o.getClass().getName().replace(o.getClass().getPackage().getName() + ".", "");
        }
        // The rename removes implementation suffixes. For example, "DataSchemaServerImpl" becomes
        // "DataSchema".
        type = type.replace("TGEBImpl", "");
        if (type.endsWith("ServerImpl")) {
            type = type.replace("ServerImpl", "");
        }
        // These names must match the renames in getTypeOfCollection so that object and collection
        // types agree.
        if (type.equals("Class") && (o instanceof org.bradetia.jdict.Class)) {
            type = "Type";
        }
        if (type.equals("Field") && (o instanceof Field)) {
            type = "Property";
        }
        return type;
    }

    /**
     * Additional instructions.
     *
     * @param o
     * @param context
     * @return
     */
    @Override
    public Pair<Boolean, Object> additionalDirectMappingInstructions(Object o, String context) {
        return super.additionalDirectMappingInstructions(o, context);
    }


    /**
     * Each built-in name is accepted bare and with {}, [] or <> suffixes, both literally and
     * percent-encoded. The properties resource is read again on every call.
     */
    private Set<String> namesOfDirectMappingClasses() {
        Set<String> dmcs = new HashSet<>();
        readProperties().forEach(s -> {
            dmcs.add(s);

        dmcs.add(s+"%7B%7D");
        dmcs.add(s+"%5B%5D");
        dmcs.add(s+"%3C%3E");
        dmcs.add(s+"<>");
        dmcs.add(s+"[]");
        dmcs.add(s+"{}");
    });
        return dmcs;
             }

    /**
     * Only the keys are used, and doubled backslashes are collapsed. A load error is logged and
     * leaves the set empty.
     */
    private static Set<String> readProperties() {
        Properties prop = new Properties();

        try {
            prop.load(ClassLoader.getSystemClassLoader().getResourceAsStream("org/bradetia/rest/data/shiplys.builtinTypes.properties"));
        } catch (IOException ex) {
            log.error("could not load properties file.", ex);
        }

  Set<String> ignoredTypeSet = new HashSet<>();
    prop.keySet().forEach(o -> {
        String addStr = ((String) o).replace("\\\\", "\\");
        ignoredTypeSet.add(addStr);
      });
        return ignoredTypeSet;
    }

    /**
     * Returns the type name of the elements of a collection.
     *
     * @return type of collection
     */
    @Override
    public String getTypeOfCollection(Object ownerObject, String fieldName, Collection<?> itemList) {
        // Without an owner or field name, the type is inferred by the superclass from the items.
        // An empty result becomes null, and Class and Field are renamed as in getType.
        if ((ownerObject == null) || !StringHelper.isNotEmpty(fieldName)) {
            String type = super.getTypeOfCollection(ownerObject, fieldName, itemList);
            if (StringHelper.isNullOrEmpty(type)) {
                type = null;
            } else {
                if (type.equals("Class")) {
                    type = "Type";
                }
                if (type.equals("Field")) {
                    type = "Property";
                }
            }
            return type;
        } else {
            // With an owner, only Class.interfaces, Class.properties and DataSchema.types are
            // supported. Every other combination throws.
            Class ownerClass = ownerObject.getClass();
             if (org.bradetia.jdict.Class.class.isAssignableFrom(ownerClass)) {
                 switch (fieldName) {
                     case "interfaces":
                         return "Type";
                     case "properties":
                         return "Property";
                     default:
                         throw new UnsupportedOperationException("owner class " + ownerClass + ", field " + fieldName);
                 }
             } else if (DataSchema.class.isAssignableFrom(ownerClass)) {
                switch (fieldName) {
                    case "types":
                        return "Type";
                    default:
                        throw new UnsupportedOperationException("owner class " + ownerClass + ", field " + fieldName);
                }
            }
            throw new UnsupportedOperationException("owner class " + ownerClass + ", field " + fieldName);
        }
    }

    /**
     * Filters out some internal/less relevant attribute values of objects.
     *
     * @param inputObject
     * @param attribValuesMap
     * @return
     */
    public Map<String, Object> filterAttributeValues(Object inputObject, Map<String, Object> attribValuesMap) {
        // For properties and schemas only a fixed set of attributes is kept. A missing key becomes
        // a null entry, and other objects get the same map back.
        if (inputObject instanceof Field) {
            Map<String, Object> newAttribMap = new HashMap<>();
            newAttribMap.put("documentation", attribValuesMap.get("documentation"));
            newAttribMap.put("optional", attribValuesMap.get("optional"));
            newAttribMap.put("derived", attribValuesMap.get("derived"));
            newAttribMap.put("declaringClass", attribValuesMap.get("declaringClass"));
            newAttribMap.put("type", attribValuesMap.get("type"));
            newAttribMap.put("name", attribValuesMap.get("name"));
            return newAttribMap;
        } else if (inputObject instanceof DataSchemaServerImpl) {
            Map<String, Object> newAttribMap = new HashMap<>();
            newAttribMap.put("name", attribValuesMap.get("name"));
            newAttribMap.put("version", attribValuesMap.get("version"));
            newAttribMap.put("types", attribValuesMap.get("types"));
            newAttribMap.put("description", attribValuesMap.get("description"));
            return newAttribMap;
        }
        return attribValuesMap;
    }

}
