/*
 * Registry of software and job services that also acts as a generic application registry. The
 * application lookups hand off to the matching software lookups, and the runtime instances of a
 * software are gathered by asking every job service.
 */
package org.bradetia.rest.model.swreg;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.net.URI;
import java.util.Set;
import java.util.stream.Collectors;

import org.bradetia.process.applications.ApplicationDescriptor;
import org.bradetia.process.applications.ApplicationRegistry;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;

public interface SoftwareRegistry extends ApplicationRegistry {

	Set<Software> getSoftware();

	Set<JobService> getJobServices();

	Software getSoftware(String name);

	Set<Software > findSoftwareByName(String string);

	JobService getJobService(String string);

	/**
	 * Merges the instances each job service reports for this software into one set, so an instance
	 * reported twice appears once; with no job services the result is empty.
	 */
	default Set<RuntimeInstance> findRuntimeInstancesFor(Software software) {
		return getJobServices().stream().flatMap( j-> {
			return j.findRuntimeInstancesFor(software).stream();
		}).collect(Collectors.toSet());
	}

	@JsonIgnore
	@Transient
	URI getURI();



	default ApplicationDescriptor getApplication(String name) {
		return getSoftware(name);
	}

	@Override
	default Set<ApplicationDescriptor> getApplications() {
		// The raw Set cast returns the software set under the wider element type without building
		// a new set; this is sound because every Software is an ApplicationDescriptor.
		return (Set<ApplicationDescriptor>) (Set) getSoftware();
	}

	@Override
	default Set<ApplicationDescriptor> findApplicationByName(String name) {
		return (Set<ApplicationDescriptor>) (Set) findSoftwareByName(name);
	}

	String getId();



}
