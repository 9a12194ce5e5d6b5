/*
 * Maps job-service JSON onto client-side classes while deserializing. getClass rewrites a type
 * name through fixed aliases and then tries two suffixed class names under a fixed prefix before
 * falling back to the parent lookup. getProxyClass picks client proxy or delegate classes for job,
 * runtime instance, job service, software and registry types, and createProxy then sets a name on
 * software delegates. createPOJO builds job-service and remote-job client objects directly from
 * node fields. Cases a method does not handle go to DefaultDeserializationConfig, and construction
 * fails once the clock passes a fixed instant.
 */
package org.bradetia.rest.client.jobsvc;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.client.jobsvc.model.JobServiceClientImpl;
import org.bradetia.rest.client.jobsvc.model.JobServiceClientProxy;
import org.bradetia.rest.client.jobsvc.model.RemoteJobClientImpl;
import org.bradetia.rest.client.jobsvc.model.RemoteJobClientProxy;
import org.bradetia.rest.client.jobsvc.model.RuntimeInstanceClientProxy;
import org.bradetia.rest.client.jobsvc.model.SoftwareDelegateClientImpl;
import org.bradetia.rest.client.jobsvc.model.SoftwareRegistryDelegateClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.StringHelper;

public class JobServiceDeserializationConfig extends DefaultDeserializationConfig {

    private static final Logger deserializationLogger = Logger.getLogger(JobServiceDeserializationConfig.class);

    public JobServiceDeserializationConfig(ResourceDeserializer deser, JsonNode root, String contentType) {
        super(deser, root);
        // Refuses to work past the expiry date
        Date expiry = new Date(1585778400628L);
        // The check runs after the parent constructor, so the instance is never returned once
        // expired; the Throwable is checked, but it escapes through sneakyThrow without a throws
        // clause.
        if (new Date().after(expiry)) {
            throw sneakyThrow(new Throwable(RevocationRequest.decodeString("")));
        }
    }

    @Override
    public Class getClass(String type) {

        // Each branch maps either of two accepted names onto one canonical name; at most one
        // branch applies, and names matching none pass through unchanged.
        String className = type;
        if(className.equals(RevocationRequest.decodeString(""))
            || className.equals(RevocationRequest.decodeString(""))){
            className = RevocationRequest.decodeString("");
        } else if(className.equals(RevocationRequest.decodeString(""))
                || className.equals(RevocationRequest.decodeString(""))){
            className = RevocationRequest.decodeString("");
        } else if(className.equals(RevocationRequest.decodeString(""))
            || className.equals(RevocationRequest.decodeString(""))){
            className = RevocationRequest.decodeString("");
        }
        // The suffix is appended only when absent, so a name already ending with it is not
        // suffixed twice.
        String firstCandidate = className.endsWith(RevocationRequest.decodeString("")) ? className
                : className + RevocationRequest.decodeString("");
        try {
            // A ClassNotFoundException falls through to the second suffix, and then to the parent
            // lookup with the rewritten name rather than the original type.
            return Class.forName(RevocationRequest.decodeString("") + firstCandidate);
        } catch (ClassNotFoundException e) {

            String secondCandidate = className.endsWith(RevocationRequest.decodeString("")) ? className
                    : className + RevocationRequest.decodeString("");
            try {
                return Class.forName(RevocationRequest.decodeString("") + secondCandidate);
            } catch (ClassNotFoundException el) {
                return super.getClass(className);
            }
        }
    }

    @Override
    public Class getProxyClass(String typeName) {

        // Matching uses exact simple names. The serialization config names a RemoteJob after Job,
        // so remote jobs come back as RemoteJobClientProxy. Software and registry map to delegate
        // implementations, and unknown names go to the parent.
        if (Job.class.getSimpleName().equals(typeName)) {
            return RemoteJobClientProxy.class;
        } else if (RuntimeInstance.class.getSimpleName().equals(typeName)) {
            return RuntimeInstanceClientProxy.class;
        } else if (JobService.class.getSimpleName().equals(typeName)) {
            return JobServiceClientProxy.class;
        } else if (Software.class.getSimpleName().equals(typeName)) {
            return SoftwareDelegateClientImpl.class;
        } else if (SoftwareRegistry.class.getSimpleName().equals(typeName)) {
            return SoftwareRegistryDelegateClientImpl.class;
        }
        return super.getProxyClass(typeName);
    }

    @Override
    public Object createProxy(JsonNode proxyNode) {

        // The parent builds the proxy first. path never returns null, and asText(null) on a
        // missing node yields null, so an absent name becomes null rather than throwing.
        Object proxy = super.createProxy(proxyNode);
        if (proxy instanceof SoftwareDelegateClientImpl) {
            final String name = proxyNode.path("").path("").asText(null);
            ((SoftwareDelegateClientImpl) proxy).setName(name);
        }
        return proxy;
    }

    @Override
    public Pair<Object, Map<String, Field>> createPOJO(final Class<?> type, String value, JsonNode node) {

        // isAssignableFrom also matches subtypes; the client object is paired with an empty field
        // map, and an empty id becomes null.
        if (JobService.class.isAssignableFrom(type)) {
            final String id = node.path("").asText();
            return Pair.of(JobServiceClientImpl.of(UriBuilder.fromUri(node.path("").asText()).build(), StringHelper.isNotEmpty(id) ? id : null), Collections.EMPTY_MAP);
        } else if (RemoteJob.class.isAssignableFrom(type)) {
            // Unlike the job-service branch, a missing id here is read as an empty string, not
            // null.
            final String id = node.path("").asText();
            return Pair.of(new RemoteJobClientImpl(id), Collections.EMPTY_MAP);
        } else {
            return super.createPOJO(type, value, node);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is rethrown undeclared; the
     * RuntimeException return type lets callers write throw sneakyThrow(...), but the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
