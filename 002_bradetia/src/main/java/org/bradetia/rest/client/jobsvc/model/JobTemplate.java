/*
 * A job request built locally, holding only what a caller supplies when asking for a new job:
 * command arguments, environment, working directory, timeout, inputs and a creation instant. Every
 * getter for data the server assigns (id, user, status, start, end, last update, log, outputs,
 * runtime instance) returns null. All fields are final and set once in the constructor. A missing
 * execution timeout is replaced at construction by one minute, so getExecutionTimeout never
 * returns null.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;

public class JobTemplate implements Job {

    /**
     * Returned by getCreationTime. The caller supplies it, so this class never reads the clock
     * itself.
     */
    private final Instant now;
    private final Map<String, String> commandArgs;
    private final Map<String, String> env;
    private final URI workingDir;
    private final Duration executionTimeout;
    private final Map<String, String> inputs;

    public JobTemplate(
            Instant now,
            Map<String, String> commandArgs,
            Map<String, String> env,
            URI workingDir,
            Duration executionTimeout,
            Map<String, String> inputs) {
        this.now = now;
        this.commandArgs = commandArgs;
        this.env = env;
        this.workingDir = workingDir;
        // For example, passing null gives a 60-second timeout, while passing Duration.ofMinutes(5)
        // keeps five minutes.
        this.executionTimeout
                = executionTimeout == null
                        ? Duration.of( 1, ChronoUnit.MINUTES )
                        : executionTimeout;
        this.inputs = inputs;
    }

    @Override
    public RuntimeInstance getRuntimeInstance() {
        return null;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getUser() {
        return null;
    }

    @Override
    public String getStatus() {
        return null;
    }

    @Override
    public Duration getExecutionTimeout() {
        return executionTimeout;
    }

    @Override
    public Instant getCreationTime() {
        return now;
    }

    @Override
    public Instant getStart() {
        return null;
    }

    @Override
    public Instant getEnd() {
        return null;
    }

    @Override
    public Instant getLastUpdated() {
        return null;
    }

    @Override
    public String getLog() {
        return null;
    }

    @Override
    public Map<String, String> getCommandArgs() {
        return commandArgs;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return env;
    }

    @Override
    public URI getWorkingDir() {
        return workingDir;
    }

    @Override
    public Map<String, String> getInputs() {
        return inputs;
    }

    @Override
    public Map<String, String> getOutputs() {
        return null;
    }

}
