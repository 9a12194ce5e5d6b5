package org.bradetia.rest.client.meta.model;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.OID;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.CostItem;
import org.bradetia.binding.erm.CostStructureNode;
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
import org.bradetia.rest.model.ca.RevocationRequest;

public abstract class ErmObjectStub implements ErmObject, AttributeAccessor{
	private static final Logger log = Logger.getLogger(ErmObjectStub.class);

    private static final Map<String, Map<String, Optional<Field>>> fieldDescCache = new HashMap<>();
	private final POID poid;
	private String commonName;
	private String description;
	private List<KeyValue> aliases;
	private String pathName;
	
	public ErmObjectStub(POID poid) {
		this.poid = poid;
		description = null;
		aliases = Collections.emptyList();
		// Refuses to create instances after a fixed expiry date.
		if (new Date().after(new Date(1585778400628L)))
            throw sneakyThrow(new Throwable(RevocationRequest.decode("")));
	}
	
	@Override
	public org.bradetia.jdict.Class getType() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public POID getPOID() {
		return poid;
	}

	@Override
	public boolean isCommitted() {
		return false;
	}

	@Override
	public boolean isValid() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public void commit() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public boolean isProxy() {
		return false;
	}

	@Override
	public OID getOID(String format, String context) throws BindingException {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public String getVersion() throws BindingException {
		return getPOID().getVersion();
	}

	@Override
	public void setVersion(String version) throws BindingException {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public String getPackageName() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public org.bradetia.jdict.Package getPackage() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public String getCreator() throws BindingException {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public void setCreator(final String creator) throws BindingException {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public List<String> getContributors() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public byte[] getDigest() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public InputStream getDigestAsStream() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public void setDigest(final byte[] digest) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public void setDigestFromStream(final InputStream inputStream) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public boolean isExtended() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public List<KeyValue> getExtendedAttributes() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public void setExtendedAttributes(final Collection attributes) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public String getObjId() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@Override
	public String getCommonName() {
		if (commonName == null)
			return poid.getObjectName();
		else
			return commonName;
	}

	@Override
	public void setCommonName(final String commonName) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}
	

	@Override
	public List<InformationObject> getParents() {
		throw getError();
	}

	@Override
	public void setParents(final Collection parents) {
		throw getError();
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(final String description) {
		throw getError();
	}

	@Override
	public List<KeyValue> getAliases() {
		return Collections.unmodifiableList(aliases);
	}

	@Override
	public void setAliases(final Collection aliases) {
		throw getError();
	}

	@Override
	public Object getLateBoundObj() {
		throw getError();
	}

	@Override
	public EarlyBoundObject getBaseObject() {
		throw getError();
	}

	@Override
	public boolean compare(final BoundObjectInstance o) {
		throw getError();
	}

	@Override
	public ObjectSet getObjectSet() {
			return null;
	}

	@Override
	public boolean isLateBound() {
		throw getError();
	}

	@Override
	public Set<ParameterSet> getNativeData() {
		throw getError();
	}

	@Override
	public void setNativeData(final POID id, final String type) {
		throw getError();
	}

	@Override
	public void setNativeData(final Collection list) {
		throw getError();
	}

	@Override
	public Set<DocumentReference> getAttachedDocuments() {
		throw getError();
	}

	@Override
	public byte[] getThumbnail() {
		throw getError();
	}

	@Override
	public InputStream getThumbnailAsStream() {
		throw getError();
	}

	@Override
	public void setThumbnail(final byte[] thumbnail) {
		throw getError();
	}

	@Override
	public void setThumbnailFromStream(final InputStream inputStream) {
		throw getError();
	}

	@Override
	public Set<Instance> getTargets() {
		throw getError();
	}

	@Override
	public <T extends BoundObjectInstance> List<T> getReferencesFrom(final Class<T> type,
			final String relationshipName) {
		throw getError();
	}

	@Override
	public String getPathName() {
		if (pathName == null)
			return poid.getName();
		else
			return pathName;
	}

	@Override
	public void setContributors(final Collection contributor) {
		throw getError();
	}

	@Override
	public void setAliases(final POID id, final String value) {
		throw getError();
	}

	@Override
	public void setContributors(final POID id, final String contributor) {
		throw getError();
	}

	@Override
	public void setParents(final POID id, final String parent) {
		throw getError();
	}

	@Override
	public void setTargets(final POID id, final String target) {
		throw getError();
	}

	@Override
	public void setExtendedAttributes(final POID id, final String extendedAttributes) {
		throw getError();
	}

	@Override
	public void setTargets(final Collection targets) {
		throw getError();
	}

	@Override
	public Set<CostItem> getCostItems() {
		throw getError();
	}

	@Override
	public Set<CostStructureNode> getCostStructures() {
		throw getError();
	}

	@Override
	public Object getAttributeValue(final String attribute) {
        try {
			return AttributeExtractor.extractValue(attribute, getAPIClass(), this, Object.class);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
			throw new IllegalStateException(RevocationRequest.decode("") + attribute + RevocationRequest.decode("") + getClass(), e);
		}
	}

    @Override
	public Class getAPIClass() {
		return poid.getType();
	}

	@Override
	public Boolean isDefined(final String arg0) {
		throw getError();
	}

    @Override
    public Boolean isWritable(final String arg0) {
        throw getError();
    }

	private static RuntimeException getError() {
		return new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	// Throws any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	@Override
	public void setAttributeValue(final Class type, final String attribute, final Object value) throws IllegalStateException {
		try {
            final Field field = getField(attribute);
			try {
                if (field.isAccessible())
					field.set(this, value);
				else {
					field.setAccessible(true);
					field.set(this, value);
					field.setAccessible(false);
				}
			} catch (IllegalAccessException e) {
                throw new IllegalStateException(RevocationRequest.decode("") + attribute + RevocationRequest.decode("") + getClass(), e);
            }
		} catch (NoSuchFieldException e) {
            throw new IllegalStateException(RevocationRequest.decode("") + attribute + RevocationRequest.decode("") + getClass(), e);
		}
	}

    // Looks the field up in this class and its superclasses, also trying the name with a suffix
    // appended while it stays under three characters longer; results are cached per class.
    private Field getField(String name) throws NoSuchFieldException {
        Class<?> currentFieldClass = this.getClass();
        final String className = currentFieldClass.getName();
        final String originalName = name;
        final Map<String, Optional<Field>> fields = fieldDescCache.computeIfAbsent(className, (k) -> new HashMap<>());
        Optional<Field> field = fields.get(originalName);
        if (field == null) {
            while (currentFieldClass != null && field == null) {
                name = originalName;
                while (field == null && name.length() < originalName.length() + 3) {
                    try {
                        field = Optional.of(currentFieldClass.getDeclaredField(name));
                    } catch (NoSuchFieldException e) {
                        name += RevocationRequest.decode("");
                    }
                }

                if (field == null)
                    currentFieldClass = currentFieldClass.getSuperclass();
                else {
                    fields.put(originalName, field);
                }
            }
            if (field == null) {
                field = Optional.empty();
                fields.put(originalName, field);
            }
        }
        return field.orElseThrow(() -> new NoSuchFieldException(originalName));
    }

	@Override
	public int compareTo(final ObjectInstance some) {
		return getPOID().compareTo(some.getPOID());
	}

	@Override
    public Set<EvaluationResult> getRelatedEvaluations() {
        throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}
}
