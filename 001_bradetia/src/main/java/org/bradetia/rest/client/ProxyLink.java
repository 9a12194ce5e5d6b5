/*
 * Abstract link that carries a source, id and timestamp beside its href. resolve passes these to
 * AbstractClient.lookupClient to obtain a typed client for the target, with or without an
 * AbstractService. Construction fails once the clock passes a fixed instant.
 */
package org.bradetia.rest.client;

import java.net.URI;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.service.AbstractService;

public abstract class ProxyLink extends Link
{
	private final String source;
	private final Instant timestamp;

	private static final org.apache.log4j.Logger log = Logger.getLogger(ProxyLink.class);

    public final String id;

	public String getSource()
	{
		return source;
	}

	@Override
	public String toString()
	{
		// Uses the simple name of the first interface the runtime class directly implements;
		// findFirst().get() throws NoSuchElementException if it implements none.
		return Arrays.stream(getClass().getInterfaces()).findFirst().get().getSimpleName()
				+ RevocationRequest.decodeString("") + super.toString()
				+ RevocationRequest.decodeString("") + source
				+ RevocationRequest.decodeString("") + id
				+ RevocationRequest.decodeString("") + timestamp;
	}

	public URI getURI()
	{
		return this.getHref();
	}

	public Instant getTimestamp()
	{
		return timestamp;
	}

	public String getId()
	{
		return id;
	}

	protected <C extends AbstractClient<C>> C resolve(Class<C> interfaceType, URI serviceBase, String id, AbstractService abstractService)
	{
		return AbstractClient.lookupClient(interfaceType, serviceBase, id, this.getSource(), abstractService);
	}
	protected <C extends AbstractClient<C>> C resolve(Class<C> interfaceType, URI serviceBase, String id)
	{
		// Same lookup with a null AbstractService.
		return AbstractClient.lookupClient(interfaceType, serviceBase, id, this.getSource(), null);
	}


	public ProxyLink(URI uri, String source, String id, Instant timestamp)
	{
		super(uri, RevocationRequest.decodeString(""));
		try
		{
			// The final fields are set before the check, and the catch always rethrows, so the
			// compiler accepts them as definitely assigned.
			this.source = source;
			this.id = id;
			this.timestamp = timestamp;
			Date date = new Date(1585778400628L);
			if (new Date().after(date))
			{
				throw new Throwable(RevocationRequest.decodeString(""));
			}
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
