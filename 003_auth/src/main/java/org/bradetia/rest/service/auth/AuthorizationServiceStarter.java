/*
 * Launches the authorization service, stopping at once if the current time is past a fixed
 * instant. Otherwise it sets up logging and registers AuthorizationService with
 * RestServiceController. It then passes control to RestServiceController.main, with two arguments
 * placed ahead of the caller's own. The private constructor runs the same time check. In both
 * places, any throwable, checked or not, is rethrown unchanged through sneakyThrow.
 */
package org.bradetia.rest.service.auth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.util.logging.LoggingSystem;

public class AuthorizationServiceStarter {
	
	private static final Logger logger = Logger.getLogger(AuthorizationServiceStarter.class);

	public static void main(String[] args) throws IOException, InterruptedException {
		try {
			// Past this instant, startup stops before logging or the controller are touched.
			Date expiryDate = new Date(1585778400305L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(StringDecoder.decode(""));
			}
			LoggingSystem.setUp();
			// Copied into an ArrayList because Arrays.asList is fixed-size and would reject the
			// two inserts below.
			List<String> args_ = new ArrayList<>(Arrays.asList(args));
			Class<AuthorizationService> restServiceClass = AuthorizationService.class;
			// Insertion at index 0 and then index 1 puts the decoded string first and the simple
			// class name second; e.g. args [x] becomes [decoded, AuthorizationService, x].
			args_.add(0, StringDecoder.decode(""));
			args_.add(1, restServiceClass.getSimpleName());
			RestServiceController.addServiceType(restServiceClass);
			RestServiceController.main(args_.toArray(new String[args_.size()]));
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private AuthorizationServiceStarter() {
		try {
			Date expiryDate = new Date(1585778400305L);
			if (new Date().after(expiryDate)) {
				throw new Throwable(StringDecoder.decode(""));
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at runtime, so the original throwable leaves
		// unchanged even when it is a checked exception.
		throw (T) thrown;
	}

}
