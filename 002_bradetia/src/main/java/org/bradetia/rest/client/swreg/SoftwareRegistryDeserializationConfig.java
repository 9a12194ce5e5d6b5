/*
 * Adjusts resource deserialization for the software registry service. getClass maps a JSON type
 * name to a class in the swreg model package, trying a ClientImpl name, then a DelegateClientImpl
 * name, then the default lookup. getProxyClass maps three type names to their client proxy or
 * delegate classes, and createPOJO builds SoftwareRegistry objects itself from the source in the
 * metadata. Other cases fall through to DefaultDeserializationConfig.
 */
package org.bradetia.rest.client.swreg;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.client.swreg.model.JobServiceDelegateClientImpl;
import org.bradetia.rest.client.swreg.model.RuntimeInstanceDelegateClientImpl;
import org.bradetia.rest.client.swreg.model.SoftwareClientProxy;
import org.bradetia.rest.client.swreg.model.SoftwareRegistryClientImpl;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.hibernate.annotations.common.util.StringHelper;

public class SoftwareRegistryDeserializationConfig extends DefaultDeserializationConfig {
    private static final Logger log = Logger.getLogger(SoftwareRegistryDeserializationConfig.class);

    public SoftwareRegistryDeserializationConfig(ResourceDeserializer deserializer, JsonNode jsonDataSetNode, String self) {
        super(deserializer, jsonDataSetNode);
    }

    /**
     * Example: "Software" first tries org.bradetia.rest.client.swreg.model.SoftwareClientImpl; if
     * that class is absent it tries SoftwareDelegateClientImpl, and only then asks the parent. A
     * type already ending in the suffix is used unchanged.
     */
    @Override
    public Class getClass(String type) {
        String simpleClientClassName = type.endsWith("ClientImpl") ? type : type + "ClientImpl";
        try {
            return Class.forName("org.bradetia.rest.client.swreg.model." + simpleClientClassName);
        }
        catch (ClassNotFoundException ex) {
            String simpleDelegateClassName = type.endsWith("DelegateClientImpl") ? type : type + "DelegateClientImpl";
            try {
                return Class.forName("org.bradetia.rest.client.swreg.model." + simpleDelegateClassName);
            }
            catch (ClassNotFoundException e) {
                return super.getClass(type);
            }
        }
    }

    /**
     * SoftwareRegistry targets are built directly with the "source" metadata text; a missing field
     * yields "" from Jackson's path/asText, and an empty source is turned into null. The empty map
     * means no fields are handed back for further filling.
     */
    @Override
    public Pair<Object, Map<String, Field>> createPOJO(Class targetClass, String id, JsonNode meta) {
        if (SoftwareRegistry.class.isAssignableFrom(targetClass)) {
           String source = meta.path("source").asText();

           return Pair.of(new SoftwareRegistryClientImpl(StringHelper.isNotEmpty(source) ? source : null), Collections.EMPTY_MAP);
        }
        
        return super.createPOJO(targetClass, id, meta);
    }

    /**
     * Matches on the interfaces' simple names, e.g. "JobService" maps to
     * JobServiceDelegateClientImpl; unknown names go to the parent.
     */
    @Override
    public Class getProxyClass(String type) {
        if (JobService.class.getSimpleName().equals(type)) {
            return JobServiceDelegateClientImpl.class;
        }
        
        if (RuntimeInstance.class.getSimpleName().equals(type)) {
            return RuntimeInstanceDelegateClientImpl.class;
        }
        
        if (Software.class.getSimpleName().equals(type)) {
            return SoftwareClientProxy.class;
        }
        
        return super.getProxyClass(type); 
    }

    @Override
    public Object createProxy(JsonNode metaNode) {
       return super.createProxy(metaNode);
    }
}
