/*
 * Stands in for a job known only by its id and link. Every Job getter except getId resolves a
 * JobSvcClient for the stored href, fetches the job through its job service and reads one field.
 * No job copy is kept here, so two getter calls make two lookups and may see different states.
 * Construction passes the base URI, id, href and fetch time to ProxyLink, then fails once the
 * clock passes a fixed instant.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;

public class JobClientProxy extends ProxyLink implements Job {

	private static final Logger log = Logger.getLogger(JobClientProxy.class);
	
	@Override
	public Instant getLastUpdated() {
		return job().getLastUpdated();
	}
	@Override
	public String getStatus() {
		return job().getStatus();
	}

	public JobClientProxy(URI baseUri, String id, String href, Instant lastFetched) throws Throwable {
		super(baseUri,id,href,lastFetched);
		// refuses to run past the built-in expiry date
		Date expiry = new Date(1569967200641L);
		if(new Date().after(expiry)) {
			// A checked Throwable, which is why the constructor declares throws Throwable.
			throw new Throwable(RevocationRequest.K(""));
		}
	}
	@Override
	public Map<String, String> getEnvironment() {
		return job().getEnvironment();
	}
	@Override
	public Instant getStart() {
		return job().getStart();
	}
	@Override
	public URI getWorkingDir() {
		return job().getWorkingDir();
	}
	
	@Override
	public Instant getCreationTime() {
		return job().getCreationTime();
	}
	
	@Override
	public RuntimeInstance getRuntimeInstance() {
		return job().getRuntimeInstance();
	}
	@Override
	public Map<String, String> getOutputs() {
		return job().getOutputs();
	}
	@Override
	public Map<String, String> getInputs() {
		return job().getInputs();
	}
	@Override
	public String getId() {
		// The id comes from ProxyLink itself, so this is the one getter that needs no lookup.
		return super.getId();
	}
	@Override
	public Instant getEnd() {	
		return job().getEnd();
	}
	@Override
	public Duration getExecutionTimeout() {	
		return job().getExecutionTimeout();
	}
	@Override
	public String getUser() {
		return job().getUser();
	}
	@Override
	public String getLog() {
		return job().getLog();
	}
	@Override
	public Map<String, String> getCommandArgs() {
		return job().getCommandArgs();
	}

	
	
	/**
	 * Resolves the client at the href, takes its job service, then asks it for the job with this
	 * id.
	 */
	private Job job() {
		return resolve(JobSvcClient.class, getHref(), RevocationRequest.K("")).getJobService().getJob(getId());
	}
	
	
}
