/*
 * Describes a runtime for one Software. It links back to the JobService that returned it and to
 * the Processor that runs its jobs.
 */
package org.bradetia.rest.model.jobsvc;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.process.applications.RuntimeConfiguration;
import org.bradetia.process.applications.RuntimeDescriptor;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.swreg.Software;

public interface RuntimeInstance extends RuntimeDescriptor {

	@Override
	Software getSoftware();

	/**
	 * Throws by default, so only implementations that override it can supply configurations.
	 */
	default RuntimeConfiguration getConfig(String id) {
		throw new UnsupportedOperationException(RevocationRequest.decode(""));
	}

	JobService getJobService();

	@JsonIgnore
	Processor<Job<JobRequest>> getProcessor();
}
