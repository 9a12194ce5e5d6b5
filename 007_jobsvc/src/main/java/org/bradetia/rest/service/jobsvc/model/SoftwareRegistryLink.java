/*
 * A SoftwareRegistry that holds only a link. Each lookup method calls resolveRegistry, which asks
 * the ProxyLink base to resolve a SwRegClient for the href with the stored JobSvcService, then
 * reads the registry from that client. Nothing is cached, so every call resolves afresh and sees
 * the registry's current contents. getId reports the href itself.
 */
package org.bradetia.rest.service.jobsvc.model;

import java.net.URI;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.swreg.SwRegClient;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;

public class SoftwareRegistryLink extends ProxyLink implements SoftwareRegistry
{
	private static final Logger LOG = Logger.getLogger(SoftwareRegistryLink.class);
	private final org.bradetia.rest.service.jobsvc.JobSvcService service;

	@Override
	public Collection<Software> getSoftware()
	{
		return resolveRegistry().getSoftware();
	}

	@Override
	public Collection<Software> findSoftwareByName(String filter)
	{
		return resolveRegistry().findSoftwareByName(filter);
	}

	/**
	 * Passes an empty string as the third argument. No client or registry is kept in a field.
	 */
	private SoftwareRegistry resolveRegistry()
	{
		final SwRegClient registryClient = resolve(SwRegClient.class, getHref(), "", service);
		return registryClient.getSoftwareRegistry();
	}

	@Override
	public String getId()
	{
		return getHref().toString();
	}

	@Override
	public Collection<JobService> getJobServices()
	{
		return resolveRegistry().getJobServices();
	}

	@Override
	public Software getSoftware(String id)
	{
		return resolveRegistry().getSoftware(id);
	}

	@Override
	public JobService getJobService(String lName)
	{
		return resolveRegistry().getJobService(lName);
	}

	/**
	 * href, user, session id and expiry go to ProxyLink unchanged. The service is kept for later
	 * resolves.
	 */
	public SoftwareRegistryLink(org.bradetia.rest.service.jobsvc.JobSvcService service, URI href, String user, String appSessionId, Instant expiry)
	{
		super(href, user, appSessionId, expiry);
		this.service = service;
		// Refuses to work after the licence expiry date.
		Date date = new Date(1569967200325L);
		if (new Date().after(date))
		{
			throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2019/10/02!"));
		}
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Erasure makes the cast to T a no-op, so the Throwable propagates even though no throws
		// clause names it.
		throw (T) thrown;
	}

}
