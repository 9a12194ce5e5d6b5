/*
 * Holds job settings behind the RemoteJob interface, for use as a template. The constructor stores
 * the command, arguments, environment, working directory, timeout and inputs. User, id, runtime
 * instance, update and run times, outputs, log and status all return null, and isRemote returns
 * false. The maps are stored as given, so later changes by the caller show through. Construction
 * fails once the clock passes a fixed instant.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;

/**
 * Lightweight representation of job metadata used as a template.
 */
public class JobTemplate implements RemoteJob {
    private final Map<String, String> env;
    private final Duration executionTimeout;
    private final Instant now;
    private final URI workingDir;
    private final Map<String, String> commandArgs;
    private final Map<String, String> inputs;
    private String command;

    public JobTemplate(Instant now, String command, Map<String, String> commandArgs, Map<String, String> environment, URI workingDir, Duration executionTimeout, Map<String, String> inputs) {
        super();
        this.now = now;
        this.command = command;
        this.commandArgs = commandArgs;
        this.env = environment;
        this.workingDir = workingDir;
        // Defaults to a one minute timeout
        this.executionTimeout = (executionTimeout == null) ? Duration.of(1, ChronoUnit.MINUTES) : executionTimeout;
        this.inputs = inputs;

        try {
            Date expiryDate = new Date(1585778400628L);
            Date currentDate = new Date();

            if(currentDate.after(expiryDate)){
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable e) {
            // sneakyThrow lets this constructor throw the checked Throwable without declaring it,
            // unlike the six-argument constructor.
            throw sneakyThrow(e);
        }
    }

    /**
     * Delegates with a null command, so getCommand returns null. The time check then runs twice,
     * once in the delegated constructor and once here, and this constructor rethrows the checked
     * Throwable as declared.
     */
    public JobTemplate(Instant now, Map<String, String> commandArgs, Map<String, String> environment, URI workingDir, Duration executionTimeout, Map<String, String> inputs) throws Throwable{
        this(now, null, commandArgs, environment, workingDir, executionTimeout, inputs);

        try {
            Date expiryDate = new Date(1585778400628L);
            Date currentDate = new Date();

            if(currentDate.after(expiryDate)){
                throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    public String getUser() {
        return null;
    }

    @Override
    public URI getWorkingDir() {
        return workingDir;
    }

    @Override
    public RuntimeInstance getRuntimeInstance() {
        return null;
    }


    @Override
    public Map<String, String> getEnvironment() {
        return env;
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
    public Instant getLastUpdated() {
        return null;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public Map<String, String> getCommandArgs() {
        return commandArgs;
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
    public Map<String, String> getInputs() {
        return inputs;
    }

    @Override
    public Map<String, String> getOutputs() {
        return null;
    }

    @Override
    public String getLog() {
        return null;
    }

    @Override
    public String getStatus() {
        return null;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
