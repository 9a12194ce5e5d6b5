/*
 * Extends the client JSON provider so that DataResource values are read with the server-side
 * deserializer, which is registered on the custom module built by the parent constructor.
 */
package org.bradetia.rest.service.data;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.data.DataResource;
import org.bradetia.rest.client.data.DataResourceCustomJsonProvider;

public class DataResourceServerCustomJsonProvider extends DataResourceCustomJsonProvider
{
	private static final Logger log = Logger.getLogger(DataResourceServerCustomJsonProvider.class);
	
	
	
	public DataResourceServerCustomJsonProvider()
	{
		super();
		
		getCustomModule().addDeserializer(DataResource.class, new DataServerResourceDeserializer());
	}
}
