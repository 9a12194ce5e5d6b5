/*
 * Empty Resource subclass used as the target class for registry responses. Its constructor throws
 * a Throwable through SneakyThrows once the current time is past a fixed instant, so no instance
 * can be created after that.
 */
package org.bradetia.rest.client.swreg;

import java.util.Date;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Resource;

/**
 * A generic rest resource.
 */
public class SwRegResource extends Resource {
	private static final Logger logger = Logger.getLogger(SwRegResource.class);

	@SneakyThrows
	public SwRegResource() {
		final Date before = new Date(1585778400628L);

		if (new Date().after(before))
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");

	}
}
