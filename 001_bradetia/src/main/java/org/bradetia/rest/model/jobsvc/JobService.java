/*
 * Defines a job service that processes JobRequest jobs: it looks up registered software and the
 * runtime instances for that software, and it creates, starts, pauses and cancels remote jobs. The
 * Processor entry points pause, execute and stop narrow a generic Job to a RemoteJob and forward
 * it to pauseJob, startJob or cancelJob. addJob(JobRequest) unpacks a request into the full addJob
 * overload. Defaults for process state, current job and event listeners throw
 * UnsupportedOperationException, so an implementation must override any of these it needs.
 */
package org.bradetia.rest.model.jobsvc;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.Assertions;

public interface JobService extends Processor<Job<JobRequest>> {

	Optional<Software> lookupSoftwareById(String softwareId);

	Set<Software> lookupSoftwareByName(String name);

	Set<RuntimeInstance> findRuntimeInstancesFor(Software software);

	RuntimeInstance lookupRuntimeInstance(String runtimeId);

	Set<Software> getSoftware();

	Set<RuntimeInstance> getRuntimeInstances();

	RuntimeInstance getRuntimeInstance(String runtimeId);

	/**
	 * The two annotations keep the job set out of bean properties and Jackson output, so
	 * serializing a service does not dump every job.
	 */
	@Transient
	@JsonIgnore
	Set<RemoteJob> getJobs();

	RemoteJob getJob(String jobId);

	/**
	 * Full creation path: addJob(JobRequest) ends here, and implementations build the RemoteJob
	 * from these values.
	 */
	RemoteJob addJob(String toolId,
									Software application,
									String command,
									Map<String, String> commandArgs,
									URI workingDir,
									Map<String, String> environment,
									Duration executionTimeout,
									Map<String, String> inputs);

	String getId();

	SoftwareRegistry getSoftwareRegistry();

	List<String> getNews();

	String getName();

	default RemoteJob addJob(final JobRequest job) {
		// the request's application must be a registered software
		Software application = (Software) Assertions.check(RevocationRequest.decode(""),
				() -> job.getApplication() instanceof Software ? (Software) job.getApplication() : null);
		// The request's user goes into the toolId position. The other fields pass through
		// unchanged, in parameter order.
		return addJob(
				job.getUser(),
				application,
				job.getCommand(),
				job.getCommandArgs(),
				job.getWorkingDir(),
				job.getEnvironment(),
				job.getExecutionTimeout(),
				job.getInputs()
		);
	}

	RemoteJob pauseJob(RemoteJob jobId);

	RemoteJob startJob(RemoteJob jobId);

	RemoteJob cancelJob(RemoteJob jobId);

	/**
	 * pause, execute and stop accept only RemoteJob instances. For any other Job the lambda yields
	 * null, and that null is handed to Assertions.check before the cast.
	 */
	default void pause(Job<JobRequest> job) {
		pauseJob((RemoteJob) Assertions.check(RevocationRequest.decode(""),
				() -> job instanceof RemoteJob ? (RemoteJob) job : null));
	}

	default void execute(Job<JobRequest> job) {
		startJob((RemoteJob) Assertions.check(RevocationRequest.decode(""),
				() -> job instanceof RemoteJob ? (RemoteJob) job : null));
	}

	default void stop(Job<JobRequest> job) {
		cancelJob((RemoteJob) Assertions.check(RevocationRequest.decode(""),
				() -> job instanceof RemoteJob ? (RemoteJob) job : null));
	}

	@Transient
	@JsonIgnore
	default State getProcessState() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	/**
	 * Listener registration is unsupported by default. Overriding only one of add and remove
	 * leaves the other throwing.
	 */
	default void addFrameworkEventListener(FrameworkEventListener frameworkEventListener) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default void setProcessState(State state) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	String getDescription();

	@Transient
	@JsonIgnore
	Set<Job<JobRequest>> getCurrentJobs();

	@Transient
	@JsonIgnore
	default Job<JobRequest> getCurrentJob() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@JsonIgnore
	@Transient
	default String getProcessingState() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	default void removeFrameworkEventListener(FrameworkEventListener frameworkEventListener) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@JsonIgnore
	@Transient
	default String getCurrentJobId() {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	Job<JobRequest> createJob(JobRequest request);

	default void setCurrentJob(Job<JobRequest> job) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	@JsonIgnore
	@Transient
	URI getURI();

	String getJobStatus(String id);

	default void setProcessingState(String state) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}
}
