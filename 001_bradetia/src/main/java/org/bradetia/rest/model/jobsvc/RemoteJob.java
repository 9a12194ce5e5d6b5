/*
 * A read-only view of a job run on a runtime instance. It exposes the command, arguments, working
 * directory, environment, user, timeout and inputs as submitted, plus timestamps, outputs, status
 * and log.
 */
package org.bradetia.rest.model.jobsvc;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

public interface RemoteJob {

	/**
	 * Excluded from bean and JSON properties.
	 */
	@Transient
	@JsonIgnore
	boolean isRemote();

	String getId();

	String getCommand();

	Map<String, String> getCommandArgs();

	URI getWorkingDir();

	Map<String, String> getEnvironment();

	String getUser();

	Duration getExecutionTimeout();

	Map<String, String> getInputs();

	RuntimeInstance getRuntimeInstance();

	Instant getStart();

	Instant getEnd();

	Instant getCreationTime();

	Instant getLastUpdated();

	Map<String, String> getOutputs();

	String getStatus();

	String getLog();
}
