/*
 * Represents a job service that the registry knows only by its URI. Nearly all JobService queries
 * and job operations are forwarded to a client that getDelegate obtains through ProxyLink.resolve
 * on every call. Besides the link data inherited from ProxyLink, the only state is the owning
 * SwRegService. Instances come from registry JSON through create, which reads just an href. getId
 * is that href as a string, getSoftwareRegistry answers from the owning service's local registry,
 * and getName and createJob are unsupported.
 */
package org.bradetia.rest.service.swreg.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.rest.service.swreg.SwRegService;
import org.bradetia.rest.service.swreg.SwRegServiceStarter;
import org.bradetia.util.json.JSONObject;

class JobServiceDelegateServerImpl extends ProxyLink implements JobService {

	/**
	 * Passed to resolve as context and used to reach the local registry.
	 */
	private final SwRegService service;

	private static final Logger LOG = Logger.getLogger(JobServiceDelegateServerImpl.class);

	JobServiceDelegateServerImpl(SwRegService aService, URI aHref, String aLabel, String aTitle, Instant aCreated)
			throws URISyntaxException {
		// create passes null label and title, so ProxyLink must accept them.
		super(aHref, aLabel, aTitle, aCreated);
		service = aService;
		// refuses to run after the expiry date
		Date expiry = new Date(1585778400194L);
		if (new Date().after(expiry)) {
			throw sneakyThrow(new Throwable(SwRegServiceStarter.decode("")));
		}
	}

	@Override
	public Collection<Software> getSoftware() {
		// Like the other forwarding methods, this goes through getDelegate on every call; no
		// result is cached here.
		return getDelegate().getSoftware();
	}

	@Override
	public Optional<Software> lookupSoftwareById(String aSoftwareId) {
		return getDelegate().lookupSoftwareById(aSoftwareId);
	}

	@Override
	public Collection<Software> lookupSoftwareByName(String aName) {
		return getDelegate().lookupSoftwareByName(aName);
	}

	@Override
	public Collection<RuntimeInstance> getRuntimeInstances() {
		return getDelegate().getRuntimeInstances();
	}

	@Override
	public Collection<RuntimeInstance> findRuntimeInstancesFor(Software aDescriptor) {
		return getDelegate().findRuntimeInstancesFor(aDescriptor);
	}

	@Override
	public RuntimeInstance lookupRuntimeInstance(String aRuntimeId) {
		return getDelegate().lookupRuntimeInstance(aRuntimeId);
	}

	@Override
	public RuntimeInstance getRuntimeInstance(String aRuntimeId) {
		return getDelegate().getRuntimeInstance(aRuntimeId);
	}

	@Override
	public org.bradetia.rest.model.jobsvc.Job addJob(Software aSoftware, Map<String, String> aInputParameter,
			URI aWorkDir, Map<String, String> aEnv, Duration aTimeout, Map<String, String> aOptions) {
		// All six arguments pass through unchanged; this class adds no checks of its own.
		return getDelegate().addJob(aSoftware, aInputParameter, aWorkDir, aEnv, aTimeout, aOptions);
	}

	@Override
	public Collection<org.bradetia.rest.model.jobsvc.Job> getJobs() {
		return getDelegate().getJobs();
	}

	@Override
	public org.bradetia.rest.model.jobsvc.Job getJob(String jobId) {
		return getDelegate().getJob(jobId);
	}

	@Override
	public String getJobStatus(String aJobId) {
		return getDelegate().getJobStatus(aJobId);
	}

	@Override
	public org.bradetia.rest.model.jobsvc.Job pauseJob(org.bradetia.rest.model.jobsvc.Job aJob) {
		return getDelegate().pauseJob(aJob);
	}

	@Override
	public org.bradetia.rest.model.jobsvc.Job cancelJob(org.bradetia.rest.model.jobsvc.Job aJob) {
		return getDelegate().cancelJob(aJob);
	}

	@Override
	public org.bradetia.rest.model.jobsvc.Job startJob(org.bradetia.rest.model.jobsvc.Job aJob) {
		return getDelegate().startJob(aJob);
	}

	@Override
	public Collection<String> getNews() {
		return getDelegate().getNews();
	}

	@Override
	public Collection<org.bradetia.rest.model.jobsvc.Job> getCurrentJobs() {
		return getDelegate().getCurrentJobs();
	}

	public String getName() {
		// Always throws; use getId or getDescription to identify this service.
		throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
	}

	public String getId() {
		// Identity is the href string, so two delegates built from the same href report the same
		// id.
		return getHref().toString();
	}

	@Override
	public String getDescription() {
		return getDelegate().getDescription();
	}

	public SoftwareRegistry getSoftwareRegistry() {
		// Answers from the owning service's registry, not from the remote job service.
		return service.getSoftwareRegistry();
	}

	private JobService getDelegate() {
		// Resolves a JobSvcClient for the href, with an empty string and the owning service as the
		// other arguments, then returns that client's job service.
		return resolve(JobSvcClient.class, getHref(), "", service).getJobService();
	}

	static JobService create(SwRegService aService, JSONObject aJsonObject) throws URISyntaxException {
		// A malformed href throws URISyntaxException, which aborts the whole registry parse.
		URI href = new URI(aJsonObject.getString(SwRegServiceStarter.decode("")));
		// The creation time is the moment of parsing, not a value read from the JSON.
		return new JobServiceDelegateServerImpl(aService, href, null, null, Instant.now());
	}

	public Job<JobRequest> createJob(JobRequest aRequest) {
		// Always throws; jobs are created through addJob instead.
		throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
	}

	// rethrows a throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrown) throws T {
		throw (T) aThrown;
	}

}
