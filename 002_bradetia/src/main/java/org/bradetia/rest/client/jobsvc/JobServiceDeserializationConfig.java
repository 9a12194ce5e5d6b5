/*
 * Maps job-service type names found in JSON to client-side classes and builds the client objects
 * while a resource is deserialized. getClass looks for a matching client class in the client model
 * package, then a delegate class, then the base lookup. getProxyClass picks the class used for
 * referenced resources by exact type name. createPOJO builds job-service and job objects from the
 * meta "source", and createProxy copies the software name that the serializer writes into
 * additionalProperties.
 */
package org.bradetia.rest.client.jobsvc;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;
import org.bradetia.rest.base.mapping.deserialization.DefaultDeserializationConfig;
import org.bradetia.rest.client.jobsvc.model.JobClientImpl;
import org.bradetia.rest.client.jobsvc.model.JobClientProxy;
import org.bradetia.rest.client.jobsvc.model.JobServiceClientImpl;
import org.bradetia.rest.client.jobsvc.model.JobServiceClientProxy;
import org.bradetia.rest.client.jobsvc.model.RuntimeInstanceClientProxy;
import org.bradetia.rest.client.jobsvc.model.SoftwareDelegateClientImpl;
import org.bradetia.rest.client.jobsvc.model.SoftwareRegistryDelegateClientImpl;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.hibernate.annotations.common.util.StringHelper;

public class JobServiceDeserializationConfig extends DefaultDeserializationConfig {
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(JobServiceDeserializationConfig.class);

	/**
	 * The self argument is neither stored nor passed to the base constructor.
	 */
	public JobServiceDeserializationConfig(ResourceDeserializer deserializer, JsonNode jsonDataSetNode, String self) {
		super(deserializer, jsonDataSetNode);
	}

	@Override
	public Class getClass(String type) {
		// Example: "Job" becomes "JobClientImpl", and "JobTemplate" becomes
		// "JobTemplateClientImpl", from which the next step removes every "Template" to give
		// "JobClientImpl".
		String simpleClientClassName = type.endsWith("ClientImpl") ? type : type
            + "ClientImpl";
		// template types are mapped to their non-template client class
		simpleClientClassName = simpleClientClassName.replace("Template","");
		try {
			return Class.forName("org.bradetia.rest.client.jobsvc.model." + simpleClientClassName);
		} catch (ClassNotFoundException ex) {
			// The fallback is built from the original type, not the template-stripped name, so
			// "Software" becomes "SoftwareDelegateClientImpl".
			String simpleDelegateClassName = type.endsWith("DelegateClientImpl") ? type : type
              + "DelegateClientImpl";
			try {
				return Class.forName("org.bradetia.rest.client.jobsvc.model." + simpleDelegateClassName);
			} catch (ClassNotFoundException e) {
				// Reached only when neither the client class nor the delegate class can be loaded.
				return super.getClass(type);
			}
		}
	}

	@Override
	public Pair<Object, Map<String, Field>> createPOJO(Class<?> targetClass, String id, JsonNode meta) {
		if (JobService.class.isAssignableFrom(targetClass)) {
			// path() never returns null, so a missing "source" gives empty text, which the job
			// service receives as null.
			String source = meta.path("source").asText();
			return Pair.of(new JobServiceClientImpl((StringHelper.isNotEmpty(source) ? source : null)), Collections.EMPTY_MAP);
		} else if (Job.class.isAssignableFrom(targetClass)) {
			String source = meta.path("source").asText();
			// Unlike the job service, a job gets the source text unchanged, even when it is empty;
			// the id argument is not used for either type.
			return Pair.of(new JobClientImpl(source), Collections.EMPTY_MAP);
		} else
			return super.createPOJO(targetClass, id, meta);
	}

	@Override
	public Class getProxyClass(String type) {
		// Matches on exact simple names, so subclass names fall through to the base; Software and
		// SoftwareRegistry use their delegate client classes as proxies.
		if (Job.class.getSimpleName().equals(type))
			return JobClientProxy.class;
		else if (RuntimeInstance.class.getSimpleName().equals(type))
			return RuntimeInstanceClientProxy.class;
		else if (JobService.class.getSimpleName().equals(type))
			return JobServiceClientProxy.class;
		else if (Software.class.getSimpleName().equals(type))
			return SoftwareDelegateClientImpl.class;
		else if (SoftwareRegistry.class.getSimpleName().equals(type))
			return SoftwareRegistryDelegateClientImpl.class;
		else
			return super.getProxyClass(type);
	}

	@Override
	public Object createProxy(JsonNode metaNode) {
		Object proxy = super.createProxy(metaNode);
		if (proxy instanceof SoftwareDelegateClientImpl) {
			// asText(null) yields null when additionalProperties or its name entry is absent, so
			// the name is then set to null.
			String name = metaNode.path("additionalProperties").path("name").asText(null);
			((SoftwareDelegateClientImpl) proxy).setName(name);
		}
		return proxy;
	}
}
