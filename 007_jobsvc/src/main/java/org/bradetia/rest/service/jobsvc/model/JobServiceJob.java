/*
 * A job queued on one runtime instance. It wraps the base Job from the processing library and
 * copies the base job's state and times into fields of its own. The owning runtime's createJob
 * calls the long constructor with a fresh id, and enqueue and cancelJob pass the job back to that
 * runtime's queue. setState copies each state name into the status string, and setStartDate and
 * setEndDate copy the base Date values into Instant fields. The Transient overrides that only call
 * super mark those properties for java.beans encoders to skip.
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
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;
import org.bradetia.util.json.JSONObject;

public class JobServiceJob extends Job implements org.bradetia.rest.model.jobsvc.Job
{

	private static final long VERSION_ID = 100120180209193201L;
	private final String user;
	/**
	 * Written by setState with the base state's name and by setStatus with free text, so whichever
	 * ran last wins. The constructor seeds it with a fixed initial string.
	 */
	private final AtomicReference<String> status;
	private final RuntimeInstanceImpl runtime;
	private final String id;
	private final Instant creationTime;
	private Instant start;
	private Instant end;
	/**
	 * Refreshed by touch from setStart, setEnd and setStatus only. It starts equal to
	 * creationTime.
	 */
	private Instant lastUpdated;
	private String log;
	private URI workingDir;
	/**
	 * These fields are set only by the long constructor. A job built with the three-argument
	 * constructor alone keeps them null, including outputs.
	 */
	private Map<String, String> commandArgs;
	private Map<String, String> environment;
	private Map<String, String> inputs;
	private Map<String, String> outputs;
	private static final Logger LOG = Logger.getLogger(JobServiceJob.class);
	private Duration executionTimeout;


	@Transient
	@Override
	public Processor getProcessor()
	{
		return super.getProcessor();
	}

	@Override
	public Duration getExecutionTimeout()
	{
		return executionTimeout;
	}

	/**
	 * Removes this job from its runtime's queue by id. The job the runtime returns is discarded.
	 */
	void cancelJob()
	{
		runtimeImpl().cancelJob(this);
	}

	public void setEnd(Instant end)
	{
		this.end = end;
		touch();
	}

	@Transient
	@Override
	public Throwable getFailureReport()
	{
		return super.getFailureReport();
	}

	/**
	 * Overwrites any text set earlier through setStatus with the enum name. lastUpdated is not
	 * refreshed.
	 */
	@Transient
	@Override
	public void setState(State state)
	{
		super.setState(state);
		this.status.set(state.name());
	}

	/**
	 * The runtime starts its scheduler thread on first use, then adds the job. The queue's int
	 * result is discarded here.
	 */
	void enqueue()
	{
		runtimeImpl().enqueue(this);
	}

	@Transient
	@Override
	public boolean isAborted()
	{
		return super.isAborted();
	}

	@Transient
	@Override
	public State getState()
	{
		return super.getState();
	}

	/**
	 * Lets the base Job stamp the start Date, then copies it into start as an Instant. Unlike
	 * setStart, this leaves lastUpdated unchanged; setEndDate below does the same for end.
	 */
	@Transient
	@Override
	public void setStartDate()
	{
		super.setStartDate();
		start = super.getStartDate().toInstant();
	}

	@Transient
	@Override
	public void setEndDate()
	{
		super.setEndDate();
		end = super.getEndDate().toInstant();
	}

	@Transient
	@Override
	public String getProcessorId()
	{
		return super.getProcessorId();
	}

	@Transient
	@Override
	public Object getData()
	{
		return super.getData();
	}

	/**
	 * The three-argument constructor checks runtime and sets the id, user and timestamps. The maps
	 * are then stored by reference, so later changes by the caller show through the getters.
	 */
	JobServiceJob(RuntimeInstanceImpl runtime, String id, String user, Map<String, String> commandArgs, URI workingDir, Map<String, String> environment, Duration executionTimeout, Map<String, String> inputs)
	{
		this(runtime, id, user);
		this.commandArgs = commandArgs;
		this.workingDir = workingDir;
		this.environment = environment;
		this.executionTimeout = executionTimeout;
		this.inputs = inputs;
		this.outputs = new HashMap<>();
		// Refuses to work after the licence expiry date.
		Date expiry = new Date(1569967200325L);
		if (new Date().after(expiry))
		{
			throw sneakyThrow(new Throwable(JobServiceResourceHandler.h("")));
		}
	}

	@Override
	public String getId()
	{
		return id;
	}

	/**
	 * Null until setLog or setFailureReport fills it.
	 */
	public String getLog()
	{
		return log;
	}

	public String getUser()
	{
		return user;
	}

	public void setStatus(String status)
	{
		this.status.set(status);
		touch();
	}

	/**
	 * Records the time of the latest change for getLastUpdated.
	 */
	private void touch()
	{
		lastUpdated = Instant.now();
	}

	public RuntimeInstance getRuntimeInstance()
	{
		return runtime;
	}

	/**
	 * status prints through AtomicReference.toString, which shows its current value.
	 */
	@Override
	public String toString()
	{
		return JobServiceResourceHandler.h("") + id + JobServiceResourceHandler.h("") + user + JobServiceResourceHandler.h("") + status + JobServiceResourceHandler.h("") + runtime + JobServiceResourceHandler.h("") + creationTime + JobServiceResourceHandler.h("") + start + JobServiceResourceHandler.h("") + end +
		       JobServiceResourceHandler.h("") + lastUpdated + JobServiceResourceHandler.h("") + log + JobServiceResourceHandler.h("") + commandArgs + JobServiceResourceHandler.h("") + environment + JobServiceResourceHandler.h("") + workingDir + JobServiceResourceHandler.h("") + inputs +
		       JobServiceResourceHandler.h("") + outputs + '}';
	}

	@Override
	public Map<String, String> getCommandArgs()
	{
		return commandArgs;
	}

	@Transient
	@Override
	public long getPriority()
	{
		return super.getPriority();
	}

	public void setStart(Instant start)
	{
		this.start = start;
		touch();
	}

	@Transient
	@Override
	public Date getStartDate()
	{
		return super.getStartDate();
	}

	@Transient
	@Override
	public Date getEndDate()
	{
		return super.getEndDate();
	}

	/**
	 * The runtime field is declared as RuntimeInstanceImpl, so this cast holds as long as
	 * getRuntimeInstance is not overridden.
	 */
	private RuntimeInstanceImpl runtimeImpl()
	{
		return (RuntimeInstanceImpl) getRuntimeInstance();
	}

	@Override
	public Map<String, String> getEnvironment()
	{
		return environment;
	}

	static JobServiceJob fromJson(RuntimeInstanceImpl runtime, JSONObject json)
	{
		throw new UnsupportedOperationException(JobServiceResourceHandler.h(""));
	}

	@Override
	public String getStatus()
	{
		return status.get();
	}

	/**
	 * Replaces any earlier log text with the full stack trace. Closing the PrintWriter flushes it,
	 * so the stream holds every line before toString reads it.
	 */
	@Transient
	@Override
	public void setFailureReport(Throwable failure)
	{
		super.setFailureReport(failure);
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try (PrintWriter writer = new PrintWriter(stream))
		{
			failure.printStackTrace(writer);
		}
		log = stream.toString();
	}

	public void setLog(String s)
	{
		log = s;
	}

	public Instant getLastUpdated()
	{
		return lastUpdated;
	}

	@Override
	public Map<String, String> getInputs()
	{
		return inputs;
	}

	void update()
	{
		runtimeImpl().update(this);
	}

	public Map<String, String> getOutputs()
	{
		return outputs;
	}

	@Override
	public Instant getStart()
	{
		return start;
	}

	/**
	 * Like setLog, this leaves lastUpdated unchanged.
	 */
	public void setExecutionTimeout(java.time.Duration duration)
	{
		this.executionTimeout = duration;
	}

	public Instant getEnd()
	{
		return end;
	}

	@Override
	public URI getWorkingDir()
	{
		return workingDir;
	}

	@Transient
	@Override
	public void setPriority(long priority)
	{
		super.setPriority(priority);
	}

	/**
	 * creationTime and lastUpdated share one Instant.now() value, so a new job reports no update
	 * after creation.
	 */
	public JobServiceJob(RuntimeInstanceImpl runtime, String id, String user)
	{
		this.runtime = Objects.requireNonNull(runtime, JobServiceResourceHandler.h(""));
		this.id = id;
		this.user = user;
		status = new AtomicReference<>(JobServiceResourceHandler.h(""));
		start = end = null;
		log = null;
		creationTime = Instant.now();
		lastUpdated = creationTime;
		// Refuses to work after the licence expiry date.
		Date expiry = new Date(1569967200325L);
		if (new Date().after(expiry))
		{
			throw sneakyThrow(new Throwable(JobServiceResourceHandler.h("")));
		}
	}

	public Instant getCreationTime()
	{
		return creationTime;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Erasure turns the cast to T into a no-op, so the Throwable is rethrown as is. The
		// RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
