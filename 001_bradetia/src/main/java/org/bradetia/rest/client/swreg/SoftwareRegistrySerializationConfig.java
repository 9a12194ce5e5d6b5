/*
 * Adapts outgoing serialization to the software registry. A JobServiceReference is written with
 * its own id and URI rather than derived ones, Software keeps its own id, and JobService values
 * and collections get specific type names. Only the registry model types count as referencable. A
 * shared instance is created during class initialization for getInstance, while
 * SwRegClient.addJobService builds a new one per call. The constructor throws once the current
 * time passes a fixed instant, and because the static instance calls it, class initialization
 * itself then fails.
 */
package org.bradetia.rest.client.swreg;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.swreg.model.JobServiceReference;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.reflect.GenericsHelper;

public class SoftwareRegistrySerializationConfig extends DefaultSerializationConfig {

	private static final Logger logger = Logger.getLogger(SoftwareRegistrySerializationConfig.class);

	/**
	 * Built eagerly, so the constructor's time check runs when the class is first initialized.
	 */
	private static final SoftwareRegistrySerializationConfig instance = new SoftwareRegistrySerializationConfig();

	@SneakyThrows
	public SoftwareRegistrySerializationConfig(){
		super();

		final Date before = new Date(1585778400628L);

		if (new Date().after(before))
			throw new Throwable(RevocationRequest.decodeString(""));
	}

	@Override
	public <T> Comparator<T>  getComparator(T object) {
		return super.getComparator(object);
	}

	@Override
	public Set<Class> getDirectMappingTypes() {
		return super.getDirectMappingTypes();
	}

	@Override
	public CollectionResourceMeta getCollectionMeta(Object parent, String localResourceName,
			Collection<?> objects, URI resourceUri, ResourceWrapper resourceWrapper) {
		return super.getCollectionMeta(parent, localResourceName, objects, resourceUri, resourceWrapper);
	}

	/**
	 * For a JobServiceReference, the caller's identification arguments are replaced before
	 * delegating. referingId is cleared, resourceId comes from the reference's getId, and
	 * resourceUri from its getURI. The superclass therefore describes the referenced job service
	 * instead of a location derived from the parent.
	 */
	@Override
	public ResourceMeta getObjectMeta (
			// instance to serialize
			Object object,
			// collection parent
			Object parent,
			// explicit URI to use
			URI resourceUri,
			// id of the object, if available
			Optional<String> resourceId,
			// ref to a wrapper/holder for the id of a member of a parent
			Optional<Object> referingId,
			// container resource for the given object
			ResourceWrapper resourceWrapper) throws URISyntaxException {

		if(object instanceof JobServiceReference) {
			referingId = Optional.<Object>empty();
			resourceId = Optional.<String>of(((JobServiceReference)object).getId());
			resourceUri = ((JobServiceReference)object).getURI(); // the reference's own uri takes precedence over the one passed
		}
		return super.getObjectMeta(object, parent, resourceUri, resourceId, referingId, resourceWrapper);
	}

	@Override
	public String manageIds(String id, Object resourceObject) {
		return super.manageIds(id, resourceObject);
	}

	@Override
	public Optional<URI> getUri(Object resourceObject, Object parent, Optional<URI> parentUri, Optional<String> id,
			ResourceWrapper resourceWrapper) throws URISyntaxException {

		// Same rule as getObjectMeta: a reference reports its own URI and skips the parent- and
		// id-based derivation in the superclass.
		if(resourceObject instanceof JobServiceReference) return Optional.<URI>of(((JobServiceReference)resourceObject).getURI());

		return super.getUri(resourceObject, parent, parentUri, id, resourceWrapper);
	}

	@Override
	public String getId(Object resourceObject, Object parent, String lastSegment, URI resourceUri, String resourceName) {
		// Software supplies its own id, so lastSegment, resourceUri and resourceName are ignored
		// for it.
		if(resourceObject instanceof Software) return ((Software)resourceObject).getId();
		return super.getId(resourceObject, parent, lastSegment, resourceUri, resourceName);
	}

	@Override
	public String getType(Object resource) {
		// JobServiceReference and JobService each get a fixed type string from
		// RevocationRequest.decodeString. Every other resource uses the default type.
		if(resource instanceof JobServiceReference) return RevocationRequest.decodeString("");
		if(resource instanceof JobService) return RevocationRequest.decodeString("");
		return super.getType(resource);
	}

	@Override
	public String getTypeOfCollection(Object parent, String resourceName, Collection<?> resourceObjects) {
		// A collection whose leaf item type is JobService or a subtype is typed "JobService", the
		// same simple name getProxyClass in the deserialization config matches on.
		if(JobService.class.isAssignableFrom(CollectionsHelper.getLeafItemType(resourceObjects))) return JobService.class.getSimpleName();
		return super.getTypeOfCollection(parent, resourceName, resourceObjects);
	}

	public static SoftwareRegistrySerializationConfig getInstance() {
		return instance;
	}
	
	/**
	 * For a collection, the item type from GenericsHelper is tested instead of the collection
	 * class. The result is true for the six registry model types and their subtypes. o must be
	 * non-null because getClass is called on it.
	 */
	@Override
	public boolean isReferencable(final Object o) {
		Class clazz = o.getClass();
		if(o instanceof Collection) {
			clazz = (Class<?>) GenericsHelper.getItemType(clazz);
		}
		return SoftwareRegistry.class.isAssignableFrom(clazz) || JobServiceReference.class.isAssignableFrom(clazz) ||
				JobService.class.isAssignableFrom(clazz) || Software.class.isAssignableFrom(clazz) ||
				RuntimeInstance.class.isAssignableFrom(clazz) || RemoteJob.class.isAssignableFrom(clazz);
	}

}
