/*
 * Wraps command option handling for a configuration type and adds an expiry check to construction,
 * so building an instance after a fixed instant fails by throwing.
 */
package org.bradetia.rest.service.ca.expiry;

import java.util.Date;

import org.bradetia.util.config.CommandOptions;
import org.bradetia.util.config.Configuration;

class LicensedOptions<T extends Configuration> extends CommandOptions<T> {
	public LicensedOptions(T configuration) {
		super(configuration); 
		try {
			// The instant is in epoch milliseconds; any later clock time throws a Throwable, and
			// sneakyThrow passes it through the constructor's empty throws clause.
			Date runDate = new Date(1585778400574L);
			if (new Date().after(runDate)) 
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		} catch (Throwable exception) {
			throw sneakyThrow(exception);
		}
	}

	// Rethrows any throwable without having to declare it
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E) thrown;
	}
}
