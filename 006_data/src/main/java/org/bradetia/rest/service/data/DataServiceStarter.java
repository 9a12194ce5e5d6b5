/*
 * Entry point that starts the REST controller with the data service selected. It prepends
 * "--service" and the DataService class name to the caller's arguments and registers that type
 * before the controller runs.
 */
package org.bradetia.rest.service.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;

public class DataServiceStarter
{
	private static final Logger log = Logger.getLogger(DataServiceStarter.class);
	
	
	public static void main(String[] args) throws IOException, InterruptedException
	{		
		List<String> arguments = new ArrayList<>(Arrays.asList(args));
		// Inserted at the front, so the controller always sees the service choice before any user
		// arguments.
		arguments.add(0, "--service");
		arguments.add(1, DataService.class.getSimpleName());

		//register the data service type before starting the controller
		RestServiceController.addServiceType(DataService.class);
		
		RestServiceController.main(arguments.toArray(new String[arguments.size()]));
	}
}
