/*
 * Serves as the base for client-side ERM objects identified by a POID, implementing the ErmObject
 * and AttributeAccessor contracts. Identity, ordering, version and API class all come from the
 * POID, and the name getters fall back to POID values when their own fields are unset. Attribute
 * values are read through AttributeExtractor and written straight into declared fields via
 * reflection. Field lookups are cached per class in a static map shared by all subclasses.
 */
package org.bradetia.rest.client.meta.model;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.OID;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.DocumentReference;
import org.bradetia.binding.erm.ErmObject;
import org.bradetia.binding.erm.EvaluationResult;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Instance;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.binding.erm.ParameterSet;
import org.bradetia.binding.erm.Point;
import org.bradetia.jdict.BindingException;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;

/**
 * Implementation of the Root ERM object. All ERM objects inherit functionality
 * from this base class.
 *
 */
public abstract class ErmObjectStub implements ErmObject, AttributeAccessor {

    private static final Logger log = Logger.getLogger(ErmObjectStub.class);

    /**
     * getID, getPOID, getAPIClass, getVersion, compareTo and the name fallbacks all read it, so
     * those calls need it to be non-null.
     */
    private final POID poid;
    /**
     * Assigned only reflectively by setAttributeValue, whose field search walks the superclasses
     * up to this one. While null, getCommonName and getPathName fall back to the POID's object
     * name and name.
     */
    private String commonName;
    private String pathName;
    private List<KeyValue> aliases;
    private String description;

    public ErmObjectStub(POID poid) {
        
        this.poid = poid;
        this.description = null;
        // Starts as the shared immutable empty list; getAliases still wraps whatever list is held,
        // so callers never get a modifiable one even after a reflective assignment.
        this.aliases = Collections.EMPTY_LIST;

    }

    /**
     * The generic identifier is the POID object itself.
     */
    public Object getID() {
        return getPOID();
    }

    @Override
    public POID getPOID() {
        return poid;
    }

    public String getCommonName() {
        return (commonName == null ? poid.getObjectName() : commonName);
    }

    public void setCommonName(String commonName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Class getAPIClass() {
        return poid.getType();
    }

    public List<KeyValue> getExtendedAttributes() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setExtendedAttributes(Collection extendedAttributes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setExtendedAttributes(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Point getGlobalLower() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Point getGlobalUpper() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<ParameterSet> getNativeData() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setNativeData(Collection nativeData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setNativeData(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<KeyValue> getAliases() {
        return Collections.unmodifiableList(aliases);
    }

    public void setAliases(Collection aliases) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setAliases(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<DocumentReference> getAttachedDocuments() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<String> getContributors() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setContributors(Collection contributors) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setContributors(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public byte[] getDigest() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDigest(byte[] digest) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InputStream getDigestAsStream() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setDigestFromStream(InputStream stream) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public List<InformationObject> getParents() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParents(Collection parents) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setParents(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getPathName() {
        return (pathName == null ? poid.getName() : pathName);
    }

    public Set<EvaluationResult> getRelatedEvaluations() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Set<Instance> getTargets() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTargets(Collection targets) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setTargets(POID viaPOID, String refPath) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public byte[] getThumbnail() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setThumbnail(byte[] thumbnail) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public InputStream getThumbnailAsStream() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setThumbnailFromStream(InputStream stream) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean compare(BoundObjectInstance ebo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public org.bradetia.jdict.Package getPackage() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getPackageName() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public org.bradetia.jdict.Class getType() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean isLateBound() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object getLateBoundObj() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getObjId() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public OID getOID(String location, String name) throws BindingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setCreator(String creator) throws BindingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getCreator() throws BindingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setVersion(String version) throws BindingException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getVersion() throws BindingException {
        // Read from the POID; this body itself raises no BindingException.
        return getPOID().getVersion();
    }

    public boolean isExtended() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public EarlyBoundObject getBaseObject() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ObjectSet getObjectSet() {
        // No object set is attached to this base class, so callers get null unless a subclass
        // overrides it.
        return null;
    }

    public boolean isProxy() {
        return false;
    }

    public <T extends BoundObjectInstance> List<T> getReferencesFrom(Class<T> cls, String fieldName) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void commit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

    public boolean isValid() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int compareTo(ObjectInstance o) {
        // Orders objects by POID alone, so two objects with equal POIDs compare as 0; a null
        // argument throws NullPointerException.
        return getPOID().compareTo(o.getPOID());
    }

    public Object getAttributeValue(String attributeName) {
        // Passes the POID's API class rather than getClass() to AttributeExtractor. Its checked
        // reflection exceptions become an IllegalStateException naming the attribute and the
        // runtime class.
        try {
            return AttributeExtractor.extractValue(attributeName, getAPIClass(), this, Object.class);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException ex) {
            throw new IllegalStateException("cannot retrieve attribute data for " + attributeName
                    + " of object of type " + getClass(), ex);
        }
    }

    @Override
    public void setAttributeValue(Class type, String attrName, Object fieldValue) throws IllegalStateException {
        Field field;
        try {
            // Writes straight into the declared field, bypassing any setter. A missing field or
            // refused access becomes IllegalStateException, and a value of the wrong type makes
            // Field.set throw IllegalArgumentException.
            field = getField(attrName);
        } catch (NoSuchFieldException ex) {
            throw new IllegalStateException("cannot retrieve attribute information for " + attrName
                    + " in object of type " + getClass(), ex);
        }

        try {
            // If access is off, it is turned on just for this assignment and off again afterwards.
            if (field.isAccessible()) {
                field.set(this, fieldValue);
            } else {
                field.setAccessible(true);
                field.set(this, fieldValue);
                field.setAccessible(false);
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("cannot assign value to " + attrName
                    + " in object of type " + getClass(), ex);
        }
    }

    public Boolean isDefined(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Boolean isWritable(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Two-level cache: runtime class name, then attribute name, mapped to the resolved field or to
     * an empty Optional for a miss. It is static, so every instance and subclass shares it, and
     * both levels are ConcurrentHashMaps so concurrent lookups can fill it.
     */
    private static final Map<String, Map<String, Optional<Field>>> fieldDescCache = new ConcurrentHashMap<>();

    /**
     * Looks up the field for an attribute in this class and its superclasses,
     * also trying names with up to two appended "X" characters. Results are cached per class.
     */
    private Field getField(String attrName) throws NoSuchFieldException {
        Class<?> clazz = getClass();

        String className = clazz.getName();

        // computeIfAbsent creates the per-class map at most once per class name.
        Map<String, Optional<Field>> fieldDescForClassCache = fieldDescCache.computeIfAbsent(className, k -> new ConcurrentHashMap<>());

        Optional<Field> field = fieldDescForClassCache.get(attrName);

        // A null result means this attribute was never looked up for this class. A cached empty
        // Optional skips the search and goes straight to the exception.
        if (field == null) {
            // Searches the runtime class first, then each superclass up to Object, so a subclass
            // field hides a same-named field declared here.
            while (clazz != null) {
                String name = attrName;
                // Tries the name with zero, one and two trailing "X" characters: for attrName
                // "class" the candidates are "class", "classX" and "classXX" (lengths 5, 6, 7, all
                // below 8).
                while (name.length() < attrName.length() + 3) {
                    try {
                        field = Optional.of(clazz.getDeclaredField(name));
                    } catch (NoSuchFieldException ex) {
                        name += "X";
                        continue;
                    }
                    break;
                }

                if (field != null) {
                    // Access is enabled once, before caching, so later callers receive a
                    // ready-to-use field.
                    field.get().setAccessible(true);
                    fieldDescForClassCache.put(attrName, field);
                    break;
                }

                // No candidate name matched in this class, so the search moves to the superclass;
                // after Object the superclass is null and the loop ends with field still null.
                clazz = clazz.getSuperclass();
            }

            // Misses are cached as empty, so repeated lookups of an unknown attribute avoid
            // reflection.
            if (field == null) {
                field = Optional.empty();
                fieldDescForClassCache.put(attrName, field);
            }
        }

        // The exception carries the original attribute name, not the "X"-suffixed candidates.
        return field.orElseThrow(() -> new NoSuchFieldException(attrName));
    }

}
