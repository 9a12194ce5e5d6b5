/*
 * Entry point that launches the REST service controller with the data service. After the expiry
 * check it registers DataService as a service type and calls RestServiceController.main with the
 * given arguments, placed after a fixed first argument and the simple name of DataService.
 */
package org.bradetia.rest.service.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.service.data.resource.ServicesResource;

public class DataServiceStarter {
	
	private static final Logger logger =  Logger.getLogger(DataServiceStarter.class);
	
	public DataServiceStarter() {
		try {
			// refuse to run after the expiry date
			Date date = new Date(1585778400925L);
			if (new Date().after(date)) {
				throw new Throwable(ServicesResource.decodeString(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}
	
	public static void main(String[] args) throws IOException, InterruptedException {
		try {
			// refuse to run after the expiry date
			Date date = new Date(1585778400925L);
			if (new Date().after(date)) {
				throw new Throwable(ServicesResource.decodeString(""));
			}
			// The arguments are copied into an ArrayList because Arrays.asList is fixed-size and
			// would reject the inserts below; inserting at 0 and then at 1 leaves the original
			// arguments after the two new ones.
			List<String> argList = new ArrayList<>(Arrays.asList(args));

		    argList.add(0, ServicesResource.decodeString(""));
		    argList.add(1, DataService.class.getSimpleName());
		    RestServiceController.addServiceType(DataService.class);
		    RestServiceController.main(argList.toArray(new String[argList.size()]));
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// rethrows any throwable without having to declare it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
