/*
 * Decides how job-service model objects are written as resources: which of them become references,
 * and what URIs, ids and type names they get. getObjectMeta moves runtime instances and jobs under
 * collection paths derived from the "/jobsvc/v<n>" base of the parent URI, and puts a job service
 * at that base itself, before delegating to the base class. getId and getType single out the same
 * model types as isReferencable. A JobTemplate reuses its parent URI instead of getting its own.
 */
package org.bradetia.rest.client.jobsvc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.jobsvc.model.JobTemplate;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.reflect.GenericsHelper;

public class JobServiceSerializationConfig extends DefaultSerializationConfig {

	private static final Logger log = Logger.getLogger(JobServiceSerializationConfig.class);

	@Override
	public <T> Comparator<T> getComparator(T type) {
		return super.getComparator(type);
	}

	@Override
	public boolean isReferencable(Object o) {
		// For a collection, its generic item type decides whether it is written as a reference.
		Class type = o.getClass();
		if (o instanceof Collection)
			type = GenericsHelper.getItemType(type);
		return SoftwareRegistry.class.isAssignableFrom(type) || JobService.class.isAssignableFrom(type)
				|| Software.class.isAssignableFrom(type)
				|| RuntimeInstance.class.isAssignableFrom(type) 
				|| Job.class.isAssignableFrom(type);
	}

	@Override
	public ResourceMeta getObjectMeta(Object o, Object ownerObject, URI parentURI, Optional<String> optName,
			Optional<Object> optRootObject, ResourceWrapper w) throws URISyntaxException {
		Optional<String> optBaseURI = parentURI == null ? Optional.empty()
				: StringHelper.matchGroup(parentURI.toString(), "(.+/jobsvc/v\\d+)(/|.*)", 1);
		// A runtime instance is placed at base + "/runtimeInstances" and a job at base + "/jobs",
		// each with the root object cleared; a null parent URI stays null.
		if (o instanceof RuntimeInstance) {
			parentURI = parentURI == null ? null
					: UriBuilder.fromPath(optBaseURI
							.orElseThrow(() -> new IllegalStateException("cannot determine base URI of service")))
							.path("runtimeInstances").build();
			optRootObject = Optional.empty();
		} else if (o instanceof Job) {
			parentURI = parentURI == null ? null
					: UriBuilder.fromPath(optBaseURI
							.orElseThrow(() -> new IllegalStateException("cannot determine base URI of service")))
							.path("jobs").build();
			optRootObject = Optional.empty();
		} else if (o instanceof JobService) {
			parentURI = parentURI == null ? null
					: UriBuilder.fromPath(optBaseURI
							.orElseThrow(() -> new IllegalStateException("cannot determine base URI of service"))).build();
			// A job service sits at the base URI and becomes the root object for the resources
			// beneath it.
			optRootObject = Optional.of(o);
		}
		ResourceMeta metaObj = super.getObjectMeta(o, ownerObject, parentURI, optName, optRootObject, w);
		// map software-name
		if (o instanceof Software && o instanceof Link) {
			metaObj.setAdditionalProperty("name", ((Software) o).getName());
		}
		return metaObj;
	}

	@Override
	public CollectionResourceMeta getCollectionMeta(Object ownerObject, String fieldName, Collection<?> collection,
			URI uri, ResourceWrapper w) {
		return super.getCollectionMeta(ownerObject, fieldName, collection, uri, w);
	}

	@Override
	public String getId(Object o, Object ownerObject, String fieldName, URI parentURI, String name) {
		if (o instanceof JobService) {
			JobService jobsvc = (JobService) o;
			return jobsvc.getId();
		} else if (o instanceof Software) {
			Software sw = (Software) o;
			return sw.getId();
		} else if (o instanceof RuntimeInstance) {
			RuntimeInstance ri = (RuntimeInstance) o;
			return ri.getId();
		} else if (o instanceof Job) {
			Job job = (Job) o;
			String id = job.getId();
			// A job without an id gets "#" plus its hash code as eight hex digits, e.g. hash code
			// 255 gives "#000000ff".
			return StringHelper.isNullOrEmpty(id) ? String.format("#%08x", o.hashCode()) : id;
		}
		return super.getId(o, ownerObject, fieldName, parentURI, name);
	}

	@Override
	public String manageIds(String id, Object o) {
		return super.manageIds(id, o);
	}

	@Override
	public Optional<URI> getUri(Object o, Object ownerObject, Optional<URI> optParentURI, Optional<String> optName,
			ResourceWrapper w) throws URISyntaxException {
		// A template shares its parent's URI instead of getting its own path.
		if (o instanceof JobTemplate)
			return optParentURI;
		else {
			// The owner object is passed as null to the base class whatever was given.
			Optional<URI> uri = super.getUri(o, null, optParentURI, optName, w);
			return uri;
		}
	}
	
	@Override
	public Set<Class> getDirectMappingTypes() {
		Set<Class> directMappingTypes = super.getDirectMappingTypes();
		// Adds the process job State enum to the set returned by the base class.
		directMappingTypes.add(org.bradetia.process.Job.State.class);
		return directMappingTypes;
	}

	@Override
	public String getTypeOfCollection(Object ownerObject, String fieldName, Collection<?> itemList) {
		Class<?> leafItemType = CollectionsHelper.getLeafItemType(itemList);
		// A String is passed to getType, so none of its instanceof or suffix checks match and the
		// base class decides the type name.
		return getType(leafItemType.getSimpleName());
	}

	@Override
	public String getType(Object o) {
		String mappedType;
		// Checks run in order and the first match wins.
		if (o instanceof JobService)
			mappedType = JobService.class.getSimpleName();
		else if (o instanceof RuntimeInstance)
			mappedType = RuntimeInstance.class.getSimpleName();
		else if (o instanceof Software)
			mappedType = Software.class.getSimpleName();
		else if (o instanceof Job)
			mappedType = Job.class.getSimpleName();
		else if (o instanceof SoftwareRegistry)
			mappedType = SoftwareRegistry.class.getSimpleName();
		else if (o.getClass().getSimpleName().endsWith("DelegateServerImpl"))
			mappedType = ((String) o.getClass().getName()).substring(0,
					((String) o.getClass().getName()).length() - "DelegateServerImpl".length());
		else if (o.getClass().getSimpleName().endsWith("ServerImpl"))
			mappedType = ((String) o.getClass().getName()).substring(0,
					((String) o.getClass().getName()).length() - "ServerImpl".length());
		else
			mappedType = super.getType(o);
		return mappedType;
	}
}
