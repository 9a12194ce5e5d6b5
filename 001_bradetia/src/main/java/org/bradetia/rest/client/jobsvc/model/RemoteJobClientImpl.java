/*
 * Holds a remote job's description and progress on the client side: command, arguments,
 * environment, working directory, inputs, outputs, timing and log text. These are kept in plain
 * fields that setters fill. Status is read lazily: getStatus asks the runtime instance's job
 * service for a fresh value only when the ObjectUpdateMonitor reports the data as stale.
 * updateFrom copies in another snapshot of the same job id and touches the monitor, which marks
 * this object as current. touch, lastUpdated and isUpToDate all read or reset that one monitor.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.util.cache.ObjectUpdateMonitor;
import org.bradetia.util.cache.Updatable;
import org.bradetia.util.io.TgFile;

public class RemoteJobClientImpl extends Job<JobRequest> implements RemoteJob, Updatable  {
    private static final long serialVersionUID = 100120190517124001L;
    private static final Logger log = Logger.getLogger(RemoteJobClientImpl.class);

    private Duration executionTimeout;
    private String logData;
    /**
     * Shared freshness tracker: touch and updateFrom reset it, while getStatus and isUpToDate read
     * it.
     */
    private final ObjectUpdateMonitor updateMonitor;
    private final String source;
    private RuntimeInstance runtimeInstance=null;
    /**
     * Starts as an empty string rather than null, so a status read without any refresh yields ""
     * instead of null.
     */
    private String status="";
    private Map<String, String> commandArgs;
    private Instant start;
    private Map<String,String> environment;
    private URI workingDir;
    private Map<String,String> outputs;
    private Instant creationTime= null;
    private Instant end;
    private String command;
    private Map<String,String> inputs;
    private Instant lastUpdated;
    /**
     * The map fields start as immutable empty maps, so their getters never return null unless a
     * setter later passes null; callers that try to modify these defaults get
     * UnsupportedOperationException. The working directory defaults to the workspace URI from
     * TgFile. The constructor ends with the same fixed-instant clock check as the other classes
     * and throws a Throwable through sneakyThrow once the current time is past that instant.
     */
    public RemoteJobClientImpl(String src) {
        this.start = null;
        this.end = null;
        this.lastUpdated = null;
        this.logData = null;
        this.command = null;
        this.commandArgs = Collections.emptyMap();
        this.environment = Collections.emptyMap();
        this.workingDir = TgFile.getWorkspace().toURI();
        this.inputs = Collections.emptyMap();
        this.outputs = Collections.emptyMap();
        this.source = src;
        this.updateMonitor = new ObjectUpdateMonitor();
        Date expiration = new Date(1585778400628L);
        boolean fire = new Date().after(expiration);
        if( fire )
            sneakyThrow( new Throwable( RevocationRequest.decodeString("") ));
    }

    @Override
    public URI getWorkingDir() {
        return workingDir;
    }

    @Override
    public Map<String, String> getEnvironment() {
        return environment;
    }

    public void setRuntimeInstance(RuntimeInstance runtimeInstance) {
        this.runtimeInstance = runtimeInstance;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLastUpdated(Instant lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setWorkingDir(URI workingDir) {
        this.workingDir = workingDir;
    }


    /**
     * Stores the caller's map itself, not a copy, so later changes the caller makes show through
     * getCommandArgs. The same holds for the environment, inputs and outputs setters.
     */
    public void setCommandArgs(Map<String, String> commandArgs) {
        this.commandArgs = commandArgs;
    }

    public void setEnvironment(Map<String, String> environment) {
        this.environment = environment;
    }

    public void setInputs(Map<String, String> inputs) {
        this.inputs = inputs;
    }


    public void setCommand(String command) {
        this.command = command;
    }

    public void setOutputs(Map<String, String> outputs) {
        this.outputs = outputs;
    }


    @Override
    public Instant getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public void setUser(String user) {
        super.setUser(user);
    }

    @Override
    public Map<String, String> getOutputs() {
        return outputs;
    }

    @Override
    public Map<String, String> getInputs() {
        return inputs;
    }

    @Override
    public void setId(String id) {
        super.setId(id);
    }

    @Override
    public RuntimeInstance getRuntimeInstance() {
        return runtimeInstance;
    }


    @Override
    public Instant getCreationTime() {
        return creationTime;
    }

    @Override
    public Duration getExecutionTimeout() {
        return executionTimeout;
    }

    @Override
    public Map<String, String> getCommandArgs() {
        return commandArgs;
    }

    public void setCreationTime(Instant creationTime) {
        this.creationTime = creationTime;
    }

    public void setExecutionTimeout(Duration executionTimeout) {
        this.executionTimeout = executionTimeout;
    }

    public String getSource() {
        return source;
    }

    public void setLog(String log) {
        this.logData = log;
    }

    @Override
    public String getLog() {
        return logData;
    }

    @Override
    public String getStatus() {
        // When the monitor reports stale data, status is fetched remotely through runtimeInstance,
        // which must already be set, and the fetched value replaces the cached one. The monitor is
        // not touched here, so every call made while the data is stale repeats the lookup.
        if ( !updateMonitor.isUpToDate() )
            status = runtimeInstance.getJobService().getJobStatus( getId() );

        return status;
    }

    public void touch() {
        updateMonitor.touch();
    }

    /**
     * Differs from getLastUpdated: this reports when the monitor was last touched, not the job's
     * own lastUpdated field.
     */
    public Instant lastUpdated() {
        return updateMonitor.lastUpdated();
    }

    @Override
    public boolean isUpToDate() {
        return updateMonitor.isUpToDate();
    }

    /**
     * Only a job with an equal id may be merged; otherwise an IllegalStateException carries both
     * ids. The other job's id must not be null.
     */
    void updateFrom( RemoteJobClientImpl job ) {
        if( !job.getId().equals( this.getId() ) )
            throw new IllegalStateException( RevocationRequest.decodeString("")+
                    this.getId()+RevocationRequest.decodeString("")+job.getId() );

        // Copies only the fields that change while a job runs. Command, inputs, environment and
        // the other setup fields keep their current values.
        lastUpdated = job.lastUpdated;
        status = job.status;
        start = job.start;
        end = job.end;
        logData = job.logData;
        // Copies outputs into a new HashMap so later changes to the other job's map do not leak
        // into this object. The other job's outputs must not be null.
        outputs = new HashMap<>( job.outputs );
        // Marks this object as fresh, so getStatus returns the copied status instead of querying
        // the job service.
        updateMonitor.touch();
    }

    /**
     * Same helper as in JobTemplateClientImpl: it rethrows any Throwable without requiring a
     * throws clause.
     */
    private <T extends Throwable> RuntimeException sneakyThrow( Throwable real) throws T {
        throw (T) real;
    }
}
