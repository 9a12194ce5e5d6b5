/*
 * Jackson JSON provider that registers a DataServiceDeserializer for DataResource on the inherited
 * custom module, so data resources read through this provider go through the server-side
 * deserialization config. Registration happens before the expiry check, and a failure in either
 * step leaves the constructor unchecked.
 */
package org.bradetia.rest.service.data;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.data.DataResource;
import org.bradetia.rest.client.data.DataResourceCustomJsonProvider;

public class DataServiceJsonProvider extends DataResourceCustomJsonProvider {
	private static final Logger logger =  Logger.getLogger(DataServiceJsonProvider.class);
	
	public DataServiceJsonProvider() {
		super();
		try {
			getCustomModule().addDeserializer(DataResource.class, new DataServiceDeserializer());
			// refuse to run after the expiry date
			Date date = new Date(1585778400925L);
			if (new Date().after(date)) {
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// rethrows any throwable without having to declare it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
