/*
 * Singleton serialization config that adds BigInteger to the default direct-mapping types. The
 * single instance is built during class initialization, so once the clock passes a fixed instant
 * the constructor's failure surfaces when the class is first initialized.
 */
package org.bradetia.rest.client.ca;

import java.math.BigInteger;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.serialization.DefaultSerializationConfig;

public class CAServiceSerializationConfig extends DefaultSerializationConfig
{
	private static final org.apache.log4j.Logger log = Logger.getLogger(CAServiceSerializationConfig.class);

	@Override
	public Set<Class> getDirectMappingTypes()
	{
		// BigInteger is added to whatever set the superclass returns, and that same set is
		// returned.
		final Set<Class> direct = super.getDirectMappingTypes();
		direct.add(BigInteger.class);
		return direct;
	}

	private CAServiceSerializationConfig()
	{
		super();
		try
		{
			Date date = new Date(1585778400628L);
			if (new Date().after(date))
			{
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
			}
		}
		catch(Throwable t){throw sneakyThrow(t);}
	}

	private static final CAServiceSerializationConfig instance = new CAServiceSerializationConfig();

	public static CAServiceSerializationConfig getInstance()
	{
		return instance;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
