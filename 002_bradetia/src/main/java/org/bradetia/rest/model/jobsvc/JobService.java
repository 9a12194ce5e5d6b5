/*
 * Declares a service that links software from a SoftwareRegistry to runtime instances and manages
 * jobs on them. Callers can find Software by id or by name, look up runtime instances for it,
 * create a Job with addJob, and pass that Job to startJob, pauseJob or cancelJob, each of which
 * returns a Job. Status can also be read by job id without holding the Job.
 */
package org.bradetia.rest.model.jobsvc;

import java.beans.Transient;
import java.net.URI;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonIgnore;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;

/**
 * Interface for adding and managing jobs.
 */
public interface JobService {
    String getId();

    String getName();

    String getDescription();

    SoftwareRegistry getSoftwareRegistry();

    Collection<String> getNews();

    Collection<Software> getSoftware();

    Collection<RuntimeInstance> getRuntimeInstances();

    RuntimeInstance getRuntimeInstance(String id);
    
    Collection<RuntimeInstance> findRuntimeInstancesFor(Software software);

    RuntimeInstance lookupRuntimeInstance(String id);
    
    Optional<Software> lookupSoftwareById(String id);
    Collection<Software> lookupSoftwareByName(String name); // may not be unique

    Collection<Job> getCurrentJobs();

    Collection<Job> getJobs();

    Job getJob(String id);

    String getJobStatus(String id);

    /**
     * Creates a Job for the given Software from its command arguments, working directory,
     * environment, exectionTimeout and input map, and returns it so it can be passed to the start,
     * pause and cancel methods.
     */
    Job addJob(Software software,
            Map<String, String> commandArgs,
            URI workingDir,
            Map<String, String> environment,
            Duration exectionTimeout,
            Map<String, String> inputs
    );

    Job startJob(Job job);

    Job pauseJob(Job job);

    Job cancelJob(Job job);

    @JsonIgnore
    @Transient
    URI getURI();

}
