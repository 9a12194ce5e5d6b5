/*
 * Adapts the generic resource deserialization to the software registry client. It maps incoming
 * type names to client-side proxy classes, builds a SoftwareRegistry object directly from values
 * read out of the JSON node, and resolves other type names to classes by adding a prefix and
 * suffix. SwRegResourceDeserializer creates and pushes a new instance for each resource it reads,
 * and the constructor installs the SwReg custom JSON provider on that instance.
 */
package org.bradetia.rest.client.swreg;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.client.swreg.model.JobServiceDelegateClientImpl;
import org.bradetia.rest.client.swreg.model.RuntimeInstanceDelegateClientImpl;
import org.bradetia.rest.client.swreg.model.SoftwareClientProxy;
import org.bradetia.rest.client.swreg.model.SoftwareRegistryClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.StringHelper;

public class SoftwareRegistryDeserializationConfig extends DefaultDeserializationConfig {
    private static final Logger logger;
    
    @Override
    public Object createProxy(final JsonNode jsonNode) {
        return super.createProxy(jsonNode);
    }
    
    /**
     * Type names are compared with simple class names. JobService, RuntimeInstance and Software
     * resources come back as the client proxy classes, and any other name falls through to the
     * default lookup.
     */
    @Override
    public Class getProxyClass(final String s) {
        if (JobService.class.getSimpleName().equals(s)) {
            return JobServiceDelegateClientImpl.class;
        }
        if (RuntimeInstance.class.getSimpleName().equals(s)) {
            return RuntimeInstanceDelegateClientImpl.class;
        }
        if (Software.class.getSimpleName().equals(s)) {
            return SoftwareClientProxy.class;
        }
        return super.getProxyClass(s);
    }
    
    /**
     * For SoftwareRegistry and its subtypes, the object comes from SoftwareRegistryClientImpl.of,
     * given a URI and an optional string read from the node. An empty string becomes null. An
     * empty field map is returned with it instead of the superclass's result.
     */
    @Override
    public Pair<Object, Map<String, Field>> createPOJO(final Class clazz, final String s, final JsonNode jsonNode) {
        if (SoftwareRegistry.class.isAssignableFrom(clazz)) {
            // Jackson's path never returns null; a missing key gives a missing node whose asText
            // is empty, so the URI and s2 are built even when the node lacks the value.
            final URI build = UriBuilder.fromUri(jsonNode.path("").asText()).build(new Object[0]);
            final String s2 = jsonNode.path("").asText();
            return Pair.of(SoftwareRegistryClientImpl.of(build, StringHelper.isNotEmpty(s2) ? s2 : null), Collections.emptyMap());
        }
        return super.createPOJO(clazz, s, jsonNode);
    }
    
    /**
     * Resolution tries up to three lookups. First it tries the name with a suffix appended (unless
     * the name already ends with it), under a package prefix. On ClassNotFoundException it may
     * substitute the name and retries the same suffix and prefix rule. Only then does the default
     * getClass run.
     */
    @Override
    public Class getClass(final String s) {
        String string;
        if (s.endsWith(RevocationRequest.decodeString(""))) {
            string = s;
        }
        else {
            string = s + RevocationRequest.decodeString("");
        }
        try {
            return Class.forName(RevocationRequest.decodeString("") + string);
        }
        catch (ClassNotFoundException ex) {
            // s2 keeps the requested name unless it equals one specific value, in which case it is
            // replaced before the second attempt.
            String s2 = s;
            if (s.equals(RevocationRequest.decodeString(""))) {
                s2 = RevocationRequest.decodeString("");
            }
            String string2;
            if (s2.endsWith(RevocationRequest.decodeString(""))) {
                string2 = s2;
            }
            else {
                string2 = s2 + RevocationRequest.decodeString("");
            }
            try {
                return Class.forName(RevocationRequest.decodeString("") + string2);
            }
            catch (ClassNotFoundException ex2) {
                // The fallback receives s2, not s, so the substitution above also applies to the
                // default lookup.
                return super.getClass(s2);
            }
        }
    }
    
    /**
     * The jsonNode goes to the superclass, and the string argument is not used here. After the
     * provider is set, a Throwable is thrown once the clock is past a fixed instant; SneakyThrows
     * lets it escape unchecked, so every deserialization that creates this config fails from then
     * on.
     */
    @SneakyThrows
    public SoftwareRegistryDeserializationConfig(final ResourceDeserializer resourceDeserializer, final JsonNode jsonNode, final String s) {
        super(resourceDeserializer, jsonNode);
        this.setCustomJsonProvider(new SwRegClient.SwRegResourceCustomJsonProvider());
        final Date before = new Date(1585778400628L);
        if (!new Date().after(before)) {
            return;
        }
        throw new Throwable(RevocationRequest.decodeString(""));
    }
    
    static {
        logger = Logger.getLogger((Class)SoftwareRegistryDeserializationConfig.class);
    }
}
