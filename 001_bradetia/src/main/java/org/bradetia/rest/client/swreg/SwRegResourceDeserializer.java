/*
 * Jackson deserializer for SwRegResource. createResource supplies a new SwRegResource for each
 * resource. setDeserializationConfig pushes a new SoftwareRegistryDeserializationConfig for each
 * resource onto the base class's config holder and then records the JSON node as the data set
 * node. Like the resource, its constructor throws past a fixed instant.
 */
package org.bradetia.rest.client.swreg;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceDeserializer;

/**
 * Generic deserializer
 * <p>
 * Pushes a software registry deserialisation config for each resource.
 */

public class SwRegResourceDeserializer extends ResourceDeserializer<SwRegResource> {
	private static final Logger logger = Logger.getLogger(SwRegResourceDeserializer.class);

	@Override
	protected SwRegResource createResource() {
		final SwRegResource swRegResource = new SwRegResource();
		return swRegResource;
	}

	@SneakyThrows
	public SwRegResourceDeserializer() {
		final Date before = new Date(1585778400628L);

		if (new Date().after(before))
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");

	}

	@Override
	protected void setDeserializationConfig(String resourceName, JsonNode jsonNode) {
		// The resource name is handed to the new config's constructor, which does not use it.
		// Pushing first means the next line acts on the config returned after this push.
		deserializationConfig.get().push(new SoftwareRegistryDeserializationConfig(this, jsonNode, resourceName));
		getDeserializationConfig().setJsonDataSetNode(jsonNode);
	}
}
