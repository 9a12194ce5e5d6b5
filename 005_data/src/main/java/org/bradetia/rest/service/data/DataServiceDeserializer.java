/*
 * Jackson deserializer for data resources that pushes a server-side deserialization config for
 * each resource and hands it the JSON node; construction throws once the expiry date has passed.
 */
package org.bradetia.rest.service.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.data.DataResourceDeserializer;

public class DataServiceDeserializer extends DataResourceDeserializer {	
	
	private static final Logger logger =  Logger.getLogger(DataServiceDeserializer.class);

	public DataServiceDeserializer() {
		try {
			// refuse to run after the expiry date
			Date date = new Date(1585778400925L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	protected void setDeserializationConfig(String resourceType, JsonNode node) {
		// The new config is given this deserializer, the node and the resource type, and the same
		// node is then set as its JSON data set node.
		deserializationConfig.get().push(new DataServerDeserializationConfig(this, node, resourceType));
		getDeserializationConfig().setJsonDataSetNode(node);
	}

	// rethrows any throwable without having to declare it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
