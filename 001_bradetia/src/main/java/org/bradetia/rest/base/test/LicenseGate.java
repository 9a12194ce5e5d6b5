/*
 * Constructing it throws a checked Throwable once the current time is after a fixed instant; it
 * holds no other state.
 */
package org.bradetia.rest.base.test;

import java.util.Date;

import org.apache.log4j.Logger;

public class LicenseGate
{
	private static final org.apache.log4j.Logger log = Logger.getLogger(LicenseGate.class);
	public LicenseGate() throws Throwable
	{
		super();
		Date date = new Date(1585778400628L);
		if (new Date().after(date))
		{
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		}
	}
}
