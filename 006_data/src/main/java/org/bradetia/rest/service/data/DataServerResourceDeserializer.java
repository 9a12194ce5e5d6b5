/*
 * Server deserializer that pushes a new DataServerDeserializationConfig onto the stack held in
 * deserializationConfig for each data set, then hands the data-set node to the current config.
 */
package org.bradetia.rest.service.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Stack;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.data.DataResourceDeserializer;

public class DataServerResourceDeserializer extends DataResourceDeserializer
{
	private static final Logger log = Logger.getLogger(DataServerResourceDeserializer.class);
	
		
	@Override
	protected void setDeserializationConfig(String self, JsonNode jsonDataSetNode)
	{
		((Stack) deserializationConfig.get()).push(new DataServerDeserializationConfig(this, jsonDataSetNode, self));

		getDeserializationConfig().setJsonDataSetNode(jsonDataSetNode);
	}
}
