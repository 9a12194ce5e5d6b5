/*
 * Wraps one DbObjectVersion, the node's client object, as an information-object directory entry,
 * keeping its POID in a field set at construction. The readable values come from that POID (RCID,
 * type name, version, vkey, common name, retired flag) or from the version's InformationObject
 * content (description, parents, targets, and typeX read by reflection). Many getters and most
 * setters throw UnsupportedOperationException. setRetired switches the POID between its active and
 * retired forms and asks the parent RestContext to activate or retire the stored version.
 * Extension lookups all go through getLastExtensionRef, and close evicts the version client.
 */
package org.bradetia.directory.rest.schema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.Effectivity;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.InformationObject;
import org.bradetia.binding.erm.Instance;
import org.bradetia.directory.DirectoryException;
import org.bradetia.directory.event.Event;
import org.bradetia.directory.event.EventCategory;
import org.bradetia.directory.schema.Context;
import org.bradetia.directory.schema.IOSlot;
import org.bradetia.directory.schema.InformationObjectEntry;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.client.data.model.DbObjectVersionClientImpl;
import org.bradetia.rest.client.data.model.DbSourceClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.data.DbContext;
import org.bradetia.rest.model.data.DbObjectVersion;

@SuppressWarnings("unchecked")
public class InformationObjectEntryImpl extends DirectoryNode implements InformationObjectEntry{

    /**
     * Not final because setRetired replaces it; isRetired and the other POID-based getters read
     * this field, not the stored version.
     */
    private POID poid;
    private final static Logger logger = Logger
            .getLogger(InformationObjectEntryImpl.class);
    
    /**
     * Builds an entry from another entry and a version. As in the other constructor, anything
     * thrown inside the try, including a failure reading the POID, is caught as Throwable and
     * rethrown unchanged.
     */
    protected InformationObjectEntryImpl(InformationObjectEntryImpl entry,
            DbObjectVersion dbObjectVersion) {
        super(entry, dbObjectVersion);
        try {
            poid = dbObjectVersion.getPOID();
            // Refuses construction once the built-in expiry date has passed
            Date expiry = new Date(1585778400628L);
            if (new Date().after(expiry)) {
                throw new Throwable(RevocationRequest.A(""));
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }
    
    /**
     * Builds an entry directly under a RestContext parent, which getDirectorySchema later casts
     * back.
     */
    public InformationObjectEntryImpl(RestContext directorySchema,
			DbObjectVersion dbObjectVersion) {
		super(directorySchema, dbObjectVersion);
		try {
			poid = dbObjectVersion.getPOID();
			// Refuses construction once the built-in expiry date has passed
			Date expiry = new Date(1585778400628L);
			if (new Date().after(expiry)) {
				throw new Throwable(RevocationRequest.A(""));
			}
		} catch (Throwable thrown) {
			throw rethrowUnchecked(thrown);
		}
	}

    protected DbObjectVersion getObjectVersion() {
        // The client object must be a DbObjectVersion or this cast throws ClassCastException.
        return (DbObjectVersion) getClientObject();
    }

    @Override
    public POID getPOID() {
        return poid;
    }

    @Override
    public String getRCID() throws DirectoryException {
        return poid.getRCID();
    }

    @Override
    public String getDescription() throws DirectoryException {
        // The version's content must be an InformationObject, as it must be for getTypeX,
        // getParents and getTargets too.
        InformationObject inst = (InformationObject) getObjectVersion().getContent();
        return inst.getDescription();
    }

    public String getErmType()
            throws DirectoryException {
        return poid.getTypeName();
    }

    @Override
    public InformationObjectEntry getBaseObjectEntry()
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public InformationObjectEntry getRootBaseObjectEntry()
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public void setContributors(Collection<String> contributors)
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

    @Override
    public void setDigest(byte[] value)
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public void setExtendedAttributes(Map<String, String> values)
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

   
    @Override
    public void setTypeX(String value)
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

    @Override
    public String getTypeX()
            throws DirectoryException {
        InformationObject inst = (InformationObject) getObjectVersion().getContent();
        try {
            // Looks up a public no-argument method by name on the content's runtime class.
            Method typeXMethod = inst.getClass().getMethod(RevocationRequest.A(""));
            // A null result from the invoked method falls back to the orElse string; any other
            // result is converted with toString.
            return Optional.ofNullable(typeXMethod.invoke(inst))
                    .map(Object::toString)
                    .orElse(RevocationRequest.A(""));
        } catch (NoSuchMethodException | SecurityException e) {
            // A missing or inaccessible method yields null instead of an exception.
            return null;
        } catch (IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            // Failures during the reflective call itself are wrapped in DirectoryException with
            // the cause attached.
            throw new DirectoryException(RevocationRequest.A(""),e);
        }
    }

    @Override
    public byte[] getSerializedData()
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public Map<String, String> getExtendedAttributes()
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public void setDescription(String value)
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

    @Override
    public boolean isDataRetrieved() {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public InformationObjectEntry getLastExtension() {
        POID eRef = getLastExtensionRef();
        // No extension reference means no extension entry, so null is returned.
        if (eRef == null) {
            return null;
        }
        return getInfoDir().getInformationObjectEntry(eRef);
    }

    @Override
    public BoundObjectInstance getContent() {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public List<POID<? extends InformationObject>> getPredecessors()
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public List<POID<? extends InformationObject>> getSuccessors()
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public List<POID<? extends InformationObject>> getParents()
            throws DirectoryException {
        // A null parent list is treated as empty, and each parent instance is reduced to its POID,
        // keeping list order.
        return Optional.ofNullable(((InformationObject)getObjectVersion().getContent()).getParents())
                .orElse(Collections.emptyList())
                .stream()
                .map(ObjectInstance::getPOID)
                .collect(Collectors.toList());
    }

    @Override
    public List<POID<? extends InformationObject>> getExtensionRefs() {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public Set<POID<? extends Instance>> getTargets()
            throws DirectoryException {
        // Same approach as getParents, but collected into a set, so targets sharing a POID
        // collapse into one entry.
        return Optional.ofNullable(
                ((InformationObject) getObjectVersion().getContent()).getTargets())
                .orElse(Collections.emptySet())
                .stream()
                .map(ObjectInstance::getPOID)
                .collect(Collectors.toSet());
    }

    @Override
    public Set<POID<? extends Instance>> getReferences()
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public void setParents(Collection parents) throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

    @Override
    public void setTargets(Collection poids) throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

    @Override
    public Point3d getGlobalUpper() throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public Point3d getGlobalLower() throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public void setGlobalUpper(Point3d upper) throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

    @Override
    public void setGlobalLower(Point3d lower) throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

    @Override
    public POID<? extends InformationObject> getExtPOID() throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public POID<? extends InformationObject> getBasePOID() throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public byte[] getDigest() throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public void setRetired(String reason, boolean newValue) throws DirectoryException {
        // XOR acts only when the current state differs from the request: EOL true with newValue
        // false gives true and reactivates, while EOL false with newValue false gives false and
        // does nothing.
        if (poid.isEOL() ^ newValue){
            if (poid.isEOL()){
                poid = poid.toActive();
                DbObjectVersion old = getObjectVersion();
                getDirectorySchema().activate(old);
            }else{
                poid = poid.toRetired();
                DbObjectVersion old = getObjectVersion();
                // The retirement source is built from the version's context: its db instance, its
                // context id and the given reason, with the other URI parts left null.
                DbContext context = old.getContext();
                DbSourceClientImpl source = DbSourceClientImpl.of(
                        new DataSelfURI(context.getDbInstance(), context.getContextId(), null, null, reason, null));
                getDirectorySchema().retire(source, old);
            }
        }

    }

    @Override
    public boolean isRetired() throws DirectoryException {
        return poid.isEOL();
    }

    @Override
    public String getVkey() throws DirectoryException {
        return poid.getVkey();
    }

    @Override
    public byte[] getThumbnail() {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public void setThumbnail(byte[] value) {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

    @Override
    public Set<Event> getEvents(EventCategory eventCategory)
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public Set<Event> getEvents() throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public Context getContext() {
        return getDirectorySchema();
    }

    @Override
    public Event getState(EventCategory eventCategory)
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public Event getState(EventCategory eventCategory, Date since)
            throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public List<Event> getStates() throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public List<Event> getStates(Date since) throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public Set<String> getContributors() throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public String getVersion() throws DirectoryException {
        return poid.getVersion();
    }

    @Override
    public boolean isExtended() throws DirectoryException {
        // Always false, whatever the content holds.
        return false;
    }

    @Override
    public String getCommonName() throws DirectoryException {
        return poid.getObjectName();
    }

    @Override
    public String getCreator() throws DirectoryException {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));

    }

    @Override
    public IOSlot getIOSlot() {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public List<String> getArchives() {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public Effectivity getEffectivity() {
        throw new UnsupportedOperationException(
                RevocationRequest.A(""));
    }

    @Override
    public InformationObjectEntry consolidateExt() {
        // Return the last extension, or this entry when there is none
        POID eRef = getLastExtensionRef();
        if (eRef == null) {
            return this;
        }
        return getInfoDir().getInformationObjectEntry(eRef);
    }

    @Override
    public RestContext getDirectorySchema() {
        // The parent must be a RestContext or this cast throws ClassCastException.
        return (RestContext)getParent();
    }

    @Override
    public POID<? extends InformationObject> getLastExtensionRef() {
        // The map starts empty here, so the size check returns null at once.
        Map<POID<? extends InformationObject>, InformationObjectEntry> extensionRefs = Collections.emptyMap();
        if (extensionRefs.size() < 1) {
            return null;
        }
        // Would return the first key not found among the map's values; if every key were found,
        // the DirectoryException below would name this entry's POID.
        for (POID<? extends InformationObject> p : extensionRefs.keySet()) {
            if (!extensionRefs.values().contains(p)) {
                return p;
            }
        }
        throw new DirectoryException(
                RevocationRequest.A("") + getPOID());
    }

    @Override
    public void close() {
        // Evicts only the version client; the POID field is left as it is.
        DbObjectVersionClientImpl.evict(getObjectVersion());
    }

    /**
     * T is inferred as RuntimeException at the call sites, so a checked Throwable is rethrown
     * unchanged without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
