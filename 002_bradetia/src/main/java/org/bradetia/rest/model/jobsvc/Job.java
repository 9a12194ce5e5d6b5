/*
 * Describes a job on a RuntimeInstance: its user, status, timeout, creation, start, end and update
 * instants, command arguments, environment, working directory, input and output maps, and log.
 */
package org.bradetia.rest.model.jobsvc;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * In-progress or completed job.
 */
public interface Job {
    RuntimeInstance getRuntimeInstance();
    String getId();

    String getUser();
    String getStatus();

    Duration getExecutionTimeout();

    Instant getCreationTime();

    Instant getStart();

    Instant getEnd();

    Instant getLastUpdated();

    Map<String, String> getCommandArgs();

    Map<String, String> getEnvironment();
    URI getWorkingDir();

    Map<String, String> getInputs();
    Map<String, String> getOutputs();

    String getLog();


}
