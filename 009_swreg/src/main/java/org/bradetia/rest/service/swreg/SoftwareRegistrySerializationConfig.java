/*
 * Supplies the serialization settings for the software registry REST service as one shared
 * instance built on the default configuration. Most hooks pass straight through to the default.
 * The changes are that software items keep their own identifiers and that job services are typed
 * as "JobService", both singly and in collections. Only registry, job service, software, runtime
 * instance and job objects, or collections of them, count as referencable.
 */
package org.bradetia.rest.service.swreg;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.reflect.GenericsHelper;

public class SoftwareRegistrySerializationConfig extends DefaultSerializationConfig {
    private final static Logger log = Logger.getLogger(SoftwareRegistrySerializationConfig.class);

    /**
     * Created eagerly when the class loads; with the private constructor, getInstance hands this
     * same object to every caller.
     */
    private final static SoftwareRegistrySerializationConfig instance = new SoftwareRegistrySerializationConfig();
    
    public static SoftwareRegistrySerializationConfig getInstance() {
        return instance;
    }

    private SoftwareRegistrySerializationConfig() {
        super();
    }

    /*
    The context of the swreg service is the base URI under which all service resources are reachable (.../swreg/v1/)

    */

    @Override
    public <T> Comparator<T> getComparator(T o) {
        return super.getComparator(o);
    }

    /**
     * For a collection, the check uses the item type read from the collection's class rather than
     * the collection class itself, so a collection of Software counts as referencable while an
     * unrelated object such as a String does not; subclasses of the five listed types also match.
     */
    public boolean isReferencable(Object object) {
        Class type = object.getClass();
        if (object instanceof Collection) {
            type = GenericsHelper.getItemType(type);
        }

        return
                SoftwareRegistry.class.isAssignableFrom(type)
                        || JobService.class.isAssignableFrom(type)
                        || Software.class.isAssignableFrom(type)
                        || RuntimeInstance.class.isAssignableFrom(type)
                        || Job.class.isAssignableFrom(type);
    }

    @Override
    public ResourceMeta getObjectMeta(Object object, Object ownerObject, URI parentUri, Optional<String> optFieldName, Optional<Object> optClientObject, ResourceWrapper wrapper) throws URISyntaxException {
        return super.getObjectMeta(object, ownerObject, parentUri, optFieldName, optClientObject, wrapper);
    }

    @Override
    public CollectionResourceMeta getCollectionMeta(Object ownerObject, String name, Collection<?> object, URI parentUri, ResourceWrapper wrapper) {
        return super.getCollectionMeta(ownerObject, name, object, parentUri, wrapper);
    }

    @Override
    public String getId(Object object, Object ownerObject, String name, URI parentUri, String typeName) {
        // A Software object supplies its own id, so ownerObject, name, parentUri and typeName are
        // ignored for it; any other object gets its id from the default scheme.
        if (object instanceof Software) {
            return ((Software) object).getId();
        } else {
            return super.getId(object, ownerObject, name, parentUri, typeName);
        }
    }

    @Override
    public String manageIds(String id, Object object) {
        return super.manageIds(id, object);
    }

    @Override
    public Optional<URI> getUri(Object object, Object ownerObject, Optional<URI> optParentUri, Optional<String> optFieldName, ResourceWrapper wrapper) throws URISyntaxException {
        Optional<URI> uri = super.getUri(object, ownerObject, optParentUri, optFieldName, wrapper);
        return uri;
    }

    @Override
    public Set<Class> getDirectMappingTypes() {
        return super.getDirectMappingTypes();
    }

    @Override
    public String getTypeOfCollection(Object ownerObject, String fieldName, Collection<?> object) {
        // The leaf item type comes from the collection's contents; when it is JobService or a
        // subclass, the collection is typed by that simple class name, otherwise the default
        // decides.
        Class<?> leafItemType = CollectionsHelper.getLeafItemType(object);
        if (JobService.class.isAssignableFrom(leafItemType)) {
            return JobService.class.getSimpleName();
        }
        return super.getTypeOfCollection(ownerObject, fieldName, object);
    }

    @Override
    public String getType(Object object) {
        // This literal equals JobService.class.getSimpleName(), so a single job service and a
        // collection of them report the same type name; subclasses of JobService get it too.
        if (object instanceof JobService) {
            return "JobService";
        }

        return super.getType(object);
    }
}
