/*
 * Implements the JobService contract on top of a link that holds only the href, source, id and
 * timestamp passed to ProxyLink, and forwards every call to a JobService obtained on demand. Each
 * method first calls resolve(), then calls the method of the same name on the result with the same
 * arguments and returns its value unchanged. No field here holds service data, so each call
 * resolves again.
 */
package org.bradetia.rest.client.swreg.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;

public class JobServiceDelegateClientImpl extends ProxyLink implements JobService {

	private static final Logger log = Logger.getLogger(JobServiceDelegateClientImpl.class);

	public JobServiceDelegateClientImpl(URI href, String source, String id, Instant timestamp) {
		super(href, source, id, timestamp);
	}

	/**
	 * Passes an empty path suffix and never uses getId(), so the linked id plays no part in
	 * picking the service. A null from getJobService() surfaces as a NullPointerException in the
	 * calling method.
	 */
	private JobService resolve() {
		return resolve(JobSvcClient.class, getHref(), "").getJobService();
	}

	@Override
	public String getName() {
		return resolve().getName();
	}

	@Override
	public String getDescription() {
		return resolve().getDescription();
	}

	@Override
	public SoftwareRegistry getSoftwareRegistry() {
		return resolve().getSoftwareRegistry();
	}

	@Override
	public Collection<String> getNews() {
		return resolve().getNews();
	}

	@Override
	public Collection<Software> getSoftware() {
		return resolve().getSoftware();
	}

	@Override
	public Optional<Software> lookupSoftwareById(String softwareId) {
		return resolve().lookupSoftwareById(softwareId);
	}

	@Override
	public Collection<Software> lookupSoftwareByName(String softwareName) {
		return resolve().lookupSoftwareByName(softwareName);
	}

	@Override
	public Collection<RuntimeInstance> getRuntimeInstances() {
		return resolve().getRuntimeInstances();
	}

	@Override
	public RuntimeInstance getRuntimeInstance(String id) {
		return resolve().getRuntimeInstance(id);
	}

	@Override
	public Collection<RuntimeInstance> findRuntimeInstancesFor(Software sw) {
		return resolve().findRuntimeInstancesFor(sw);
	}

	@Override
	public RuntimeInstance lookupRuntimeInstance(String runtimeInstanceId) {
		return resolve().lookupRuntimeInstance(runtimeInstanceId);
	}

	@Override
	public Collection<Job> getJobs() {
		return resolve().getJobs();
	}

	@Override
	public Collection<Job> getCurrentJobs() {
		return resolve().getCurrentJobs();
	}

	@Override
	public Job getJob(String jobId) {
		return resolve().getJob(jobId);
	}

	@Override
	public String getJobStatus(String jobId) {
		return resolve().getJobStatus(jobId);
	}

	/**
	 * All six arguments reach the resolved service untouched, with no defaults or checks applied
	 * here.
	 */
	@Override
	public Job addJob(Software software, Map<String, String> args, URI workingDir, Map<String, String> env, Duration executionTimeout, Map<String, String> inputs) {
		return resolve().addJob(software, args, workingDir, env, executionTimeout, inputs);
	}

	/**
	 * The start, pause and cancel calls return whatever Job the resolved service returns, which
	 * need not be the instance passed in.
	 */
	@Override
	public Job startJob(Job job) {
		return resolve().startJob(job);
	}

	@Override
	public Job pauseJob(Job job) {
		return resolve().pauseJob(job);
	}

	@Override
	public Job cancelJob(Job job) {
		return resolve().cancelJob(job);
	}

}
