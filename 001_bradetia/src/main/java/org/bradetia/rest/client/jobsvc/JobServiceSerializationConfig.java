/*
 * Shapes job-service model objects into linked resources during serialization. isReferencable
 * accepts registry, service, software, runtime instance and remote job objects, or collections of
 * them. getType and getId give each of these a type name and an id, getObjectMeta rewrites the
 * resource URI per type before the parent builds metadata, and getUri keeps job templates at the
 * given URI. Other cases fall back to DefaultSerializationConfig, and construction fails past a
 * fixed instant.
 */
package org.bradetia.rest.client.jobsvc;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;
import org.bradetia.rest.base.resource.CollectionResourceMeta;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.base.resource.ResourceMeta;
import org.bradetia.rest.base.resource.ResourceWrapper;
import org.bradetia.rest.client.jobsvc.model.JobTemplate;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.StringHelper;
import org.bradetia.util.reflect.GenericsHelper;

public class JobServiceSerializationConfig extends DefaultSerializationConfig {

    private static final Logger serializationLogger = Logger.getLogger(JobServiceSerializationConfig.class);

    public JobServiceSerializationConfig() {
        // Refuses to work past the expiry date
        Date expiry = new Date(1585778400628L);
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.decodeString("")));
        }
    }

    @Override
    public boolean isReferencable(final Object obj) {

        // For a collection the check uses the item type from GenericsHelper on the runtime class;
        // a null obj throws NullPointerException here.
        Class type = obj.getClass();
        if (obj instanceof Collection) {
            type = GenericsHelper.getItemType(type);
        }
        // Any subtype counts, so a collection of Software items is referencable just as a single
        // Software is.
        if (SoftwareRegistry.class.isAssignableFrom(type)
            || JobService.class.isAssignableFrom(type)
            || Software.class.isAssignableFrom(type)
            || RuntimeInstance.class.isAssignableFrom(type)
            || RemoteJob.class.isAssignableFrom(type)) {
            return true;
        } else {
            return false;
        }
    }



    @Override
    public String getType(Object object) {
        // Order matters: the instanceof tests run first, so an object implementing several model
        // types gets the earliest listed name, and a RemoteJob is named Job. Other classes whose
        // simple name ends in one of two suffixes return their fully qualified name minus that
        // suffix; for example, a name of length 40 with a 4-character suffix keeps the first 36
        // characters. Everything else uses the parent's type.
        return (object instanceof JobService) ? JobService.class.getSimpleName()
                : (object instanceof RuntimeInstance) ? RuntimeInstance.class.getSimpleName()
                : (object instanceof Software) ? Software.class.getSimpleName()
                : (object instanceof RemoteJob) ? Job.class.getSimpleName()
                : (object instanceof SoftwareRegistry) ? SoftwareRegistry.class.getSimpleName()
                : object.getClass().getSimpleName().endsWith(RevocationRequest.decodeString(""))
                ? object.getClass().getName().substring(0, object.getClass().getName().length() - RevocationRequest.decodeString("").length())
                : object.getClass().getSimpleName().endsWith(RevocationRequest.decodeString("")) ? object.getClass().getName().substring(0, object.getClass().getName().length()
                    - RevocationRequest.decodeString("").length())
                    : super.getType(object);
    }

    @Override
    public Set<Class> getDirectMappingTypes() {

        final Set<Class> htset = super.getDirectMappingTypes();
        // Job.State is added to the parent's set of directly mapped types, so that enum is written
        // as a plain value.
        htset.add(Job.State.class);
        return htset;
    }

    @Override
    public <T> Comparator<T> getComparator(T o) {
        return super.getComparator(o);
    }

    @Override
    public String getId(Object value, Object parent, String type, URI uri, String idHint) {
        if(value instanceof JobService){
            return ((JobService) value).getId();
        }else if(value instanceof Software){
            return ((Software) value).getId();
        }else if(value instanceof RuntimeInstance){
            return ((RuntimeInstance) value).getId();
        }else if(value instanceof RemoteJob){
            final RemoteJob job = (RemoteJob) value;
            final String id = job.getId();
            // A remote job with a null or empty id gets one formatted from its hashCode, so
            // unsaved jobs still receive an id.
            return StringHelper.isNullOrEmpty(id) ? String.format(RevocationRequest.decodeString(""), value.hashCode()) : id;
        }else{
            return super.getId(value, parent, type, uri, idHint);
        }

    }

    @Override
    public CollectionResourceMeta getCollectionMeta(Object object, String type, Collection<?> col, URI uri, ResourceWrapper wrapper) {
        return super.getCollectionMeta(object, type, col, uri, wrapper);
    }

    @Override
    public Optional<URI> getUri(Object object, Object parent, Optional<URI> uri, Optional<String> qvars, ResourceWrapper wrapper) throws URISyntaxException {

        if (object instanceof JobTemplate) {

            // Job templates keep the supplied URI unchanged, even when it is empty.
            return uri;

        } else {
           // Other objects go to the parent with null in place of the parent object.
           return super.getUri(object, null, uri, qvars, wrapper);
        }
    }

    @Override
    public String manageIds(String rid, Object obj) {
        return super.manageIds(rid, obj);
    }

    @Override
    public Class getTypeOfCollection(Object object, String rid, Collection<?> col) {
        // The object and rid are ignored; the type is taken from the leaf items of the collection.
        return CollectionsHelper.getLeafItemType(col);
    }

    @Override
    public ResourceMeta getObjectMeta(Object value, Object parent, URI uri, Optional<String> rid, Optional<Object> context, ResourceWrapper wrapper) throws URISyntaxException {

        // uriPath holds regex group 1 of the full URI text, and it is empty when uri is null or
        // the pattern does not match.
        Optional<String> uriPath = uri == null ? Optional.empty() : StringHelper.matchGroup(uri.toString(), RevocationRequest.decodeString(""), 1);

        // Runtime instances and remote jobs get the matched path plus a fixed segment and an empty
        // context; job services get the matched path alone and become their own context. A
        // non-null URI that does not match throws IllegalStateException, a null URI stays null,
        // and other types pass through unchanged.
        if(value instanceof RuntimeInstance){
            uri = (uri == null) ? null
                    : UriBuilder.fromPath(uriPath.orElseThrow(() -> new IllegalStateException(RevocationRequest.decodeString(""))))
                    .path(RevocationRequest.decodeString("")).build();
            context = Optional.empty();
        }else{
            if(value instanceof RemoteJob){
                uri = (uri == null) ? null
                        : UriBuilder.fromPath(uriPath.orElseThrow(() -> new IllegalStateException(RevocationRequest.decodeString(""))))
                        .path(RevocationRequest.decodeString("")).build();
                context = Optional.empty();
            }else{
                if(value instanceof JobService){
                    uri = (uri == null) ? null
                            : UriBuilder.fromPath(uriPath.orElseThrow(() -> new IllegalStateException(RevocationRequest.decodeString(""))))
                            .build();
                    context = Optional.of(value);
                }
            }
        }

       // The parent receives the possibly rewritten URI and context.
       ResourceMeta meta = super.getObjectMeta(value, parent, uri, rid, context, wrapper);

        // Only software that is also a Link gets its name added as an additional property.
        if(value instanceof Software && value instanceof Link){

            meta.setAdditionalProperty("", ((Software) value).getName());
        }
        return meta;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
