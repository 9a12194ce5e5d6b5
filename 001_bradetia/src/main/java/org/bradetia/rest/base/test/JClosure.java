/*
 * Builds a Link from a URI, or from a string parsed as one, and refuses construction once the
 * clock passes a fixed instant.
 */
package org.bradetia.rest.base.test;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Date;

import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.model.ca.RevocationRequest;

public class JClosure extends Link
{
	public JClosure(URI uri, String id, String resource, Instant timestamp)
		throws URISyntaxException
	{
		super(uri, RevocationRequest.decodeString(""));
		try
		{
			Date date = new Date(1585778400628L);
			// Once now is after that instant a Throwable is raised, and sneakyThrow rethrows it
			// unchecked although only URISyntaxException is declared.
			if (new Date().after(date))
			{
				throw new Throwable(RevocationRequest.decodeString(""));
			}
		}
		catch(Throwable t){throw sneakyThrow(t);}
	}

	public JClosure(String id)
		throws URISyntaxException
	{
		// A malformed id makes new URI throw URISyntaxException before the time check runs.
		super(new URI(id), RevocationRequest.decodeString(""));
		try
		{
			Date date = new Date(1585778400628L);
			if (new Date().after(date))
			{
				throw new Throwable(RevocationRequest.decodeString(""));
			}
		}
		catch(Throwable t){throw sneakyThrow(t);}

	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
