/*
 * Server-side job record that is both a process-framework Job and a REST model Job. The
 * package-private full constructor fills in the request data: command arguments, environment,
 * working directory, timeout and inputs. A string status is kept in an AtomicReference; setState
 * copies the framework state into it, and setStartDate/setEndDate copy the framework dates into
 * the start and end Instants. start, pause and cancel hand the job to its owning
 * RuntimeInstanceServerImpl, which the constructor requires to be non-null. The framework-level
 * overrides are annotated java.beans.Transient so bean encoders treat those properties as
 * transient.
 */
package org.bradetia.rest.service.jobsvc.model;

import java.beans.Transient;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.Processor;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.util.json.JSONObject;

public class JobServerImpl extends Job implements org.bradetia.rest.model.jobsvc.Job {

    private static final Logger log = Logger.getLogger(JobServerImpl.class);
    private static final long serialVersionUID = 100120180209193201L;

    static JobServerImpl fromJSON(RuntimeInstanceServerImpl runtimeInstance, JSONObject jobData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private final RuntimeInstanceServerImpl runtimeInstance;
    private final String id;
    private final String user;
    /**
     * Starts as "created" and is replaced either by setStatus or by setState, which stores the
     * enum constant's name.
     */
    private final AtomicReference<String> status;
    private final Instant creationTime;
    private Instant start;
    private Instant end;
    private Instant lastUpdated;
    private String logInfo;
    private Map<String, String> commandArgs;
    private Map<String, String> env;
    private URI workingDir;
    private Duration executionTimeout;
    private Map<String, String> inputs;
    private Map<String, String> outputs;

    public JobServerImpl(RuntimeInstanceServerImpl runtimeInstance, String id, String user) {
        // Only the runtime instance is checked for null; a null id or user is accepted.
        this.runtimeInstance = Objects.requireNonNull(runtimeInstance, "valid RuntimeInstance is required");
        this.id = id;
        this.user = user;
        this.status = new AtomicReference<>("created");
        this.start = null;
        this.end = null;
        this.logInfo = null;
        creationTime = Instant.now();
        // creationTime and lastUpdated start equal, and only the setters that call updated() move
        // lastUpdated forward.
        lastUpdated = creationTime;
    }

    /**
     * Maps and the URI are stored as given, and outputs starts as an empty HashMap; the public
     * three-argument constructor leaves all of these fields, and the timeout, null.
     */
    JobServerImpl(RuntimeInstanceServerImpl runtimeInstance,
            String id,
            String user,
            Map<String, String> commandArgs,
            URI workingDir,
            Map<String, String> env,
            Duration executionTimeout,
            Map<String, String> inputs) {
        this(runtimeInstance, id, user);
        this.commandArgs = commandArgs;

        this.workingDir = workingDir;

        this.env = env;
        this.executionTimeout = executionTimeout;
        this.inputs = inputs;
        this.outputs = new HashMap<>();
    }

    /**
     * Called by setStatus, setStart and setEnd only; setState, setLog, setExecutionTimeout and the
     * date overrides change fields without touching lastUpdated.
     */
    private void updated() {
        lastUpdated = Instant.now();
    }

    public RuntimeInstance getRuntimeInstance() {
        return runtimeInstance;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    @Override
    public Duration getExecutionTimeout() {
        return executionTimeout;
    }
    
    public void setExecutionTimeout(Duration executionTimeout){
        this.executionTimeout = executionTimeout;
    }

    @Override
    public String getStatus() {
        return status.get();
    }

    public void setStatus(String status) {
        this.status.set(status);
        updated();
    }

    public Instant getCreationTime() {
        return creationTime;
    }

    @Override
    public Instant getStart() {
        return start;
    }

    public void setStart(Instant start) {
        this.start = start;
        updated();
    }

    public Instant getEnd() {
        return end;
    }

    public void setEnd(Instant end) {
        this.end = end;
        updated();
    }

    public Instant getLastUpdated() {
        return lastUpdated;
    }

    public String getLog() {
        return logInfo;
    }

    public void setLog(String logInfo) {
        this.logInfo = logInfo;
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

    public Map<String, String> getOutputs() {
        return outputs;
    }

    private RuntimeInstanceServerImpl getRuntimeInstanceImpl() {
        // The field is already a RuntimeInstanceServerImpl, so this cast on the public getter's
        // result always succeeds.
        return (RuntimeInstanceServerImpl) getRuntimeInstance();
    }

    void start() {
        // Hands this job to the owning runtime instance's enqueue; what the queue then does lives
        // in RuntimeInstanceServerImpl.
        getRuntimeInstanceImpl().enqueue(this);
    }

    void pause() {
        getRuntimeInstanceImpl().pause(this);
    }

    void cancel() {
        getRuntimeInstanceImpl().cancel(this);
    }

    @Override
    @Transient
    public Job.State getState() {
        return super.getState();
    }

    @Override
    @Transient
    public void setState(Job.State state) {
        super.setState(state);
        // Keeps the REST status string in step with the framework state, e.g. Job.State.executing
        // becomes "executing".
        this.status.set(state.name());
    }

    @Override
    @Transient
    public long getPriority() {
        return super.getPriority();
    }

    @Override
    @Transient
    public void setPriority(long priority) {
        super.setPriority(priority);
    }

    @Override
    @Transient
    public Date getStartDate() {
        return super.getStartDate();
    }

    @Override
    @Transient
    public void setStartDate() {
        super.setStartDate();
        // Reads back the date the superclass just recorded and converts it to an Instant, so
        // getStart and getStartDate agree.
        this.start = super.getStartDate().toInstant();
    }

    @Override
    @Transient
    public Date getEndDate() {
        return super.getEndDate();
    }

    @Override
    @Transient
    public void setEndDate() {
        super.setEndDate();
        // Converts the superclass end date to an Instant in the same way, keeping getEnd in step
        // with getEndDate.
        this.end = super.getEndDate().toInstant();
    }

    @Override
    @Transient
    public boolean isAborted() {
        return super.isAborted();
    }

    @Override
    @Transient
    public Throwable getFailureReport() {
        return super.getFailureReport();
    }

    @Override
    @Transient
    public void setFailureReport(Throwable t) {
        // Besides storing the throwable in the superclass, the printed stack trace replaces any
        // earlier log text.
        super.setFailureReport(t);
        // keep the stack trace as the job's log text
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Closing the writer flushes its buffered characters into the byte buffer; without it
        // toString could return partial or empty text.
        try (PrintWriter writer = new PrintWriter(buffer);) {
            t.printStackTrace(writer);
        }
        // The bytes are decoded with the platform default charset.
        this.logInfo = buffer.toString();
    }

    @Override
    @Transient
    public Processor getProcessor() {
        return super.getProcessor();
    }

    @Override
    @Transient
    public String getProcessorId() {
        return super.getProcessorId();
    }

    @Override
    @Transient
    public Object getData() {
        return super.getData();
    }

    @Override
    public String toString() {
        // status is the AtomicReference, whose toString yields its current value.
        return "JobServerImpl{" + " id=" + id + ", user=" + user + ", status=" + status + ", runtimeInstance=" + runtimeInstance + ", creationTime=" + creationTime + ", start=" + start + ", end=" + end + ", lastUpdated=" + lastUpdated + ", logInfo=" + logInfo + ", commandArgs=" + commandArgs + ", env=" + env + ", workingDir=" + workingDir + ", inputs=" + inputs + ", outputs=" + outputs + '}';
    }
}
