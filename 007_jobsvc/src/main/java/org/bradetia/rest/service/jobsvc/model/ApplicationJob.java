/*
 * Represents one job run by an ApplicationRuntime. It holds the command, its arguments, working
 * directory, environment, timeout and input/output maps, while the Job base class keeps the
 * scheduling state. The full constructor chains to the three-argument one for identity, status and
 * timestamps; submit, cancel and release hand the job back to its owning runtime. Status is kept
 * twice: as the base state and as a string in statusValue. setState updates both, but setStatus
 * changes only the string. Many base getters are re-declared only to add transient or JSON-ignore
 * annotations.
 */
package org.bradetia.rest.service.jobsvc.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;
import org.bradetia.util.json.JSONObject;

public class ApplicationJob extends Job<JobRequest> implements RemoteJob, org.bradetia.rest.model.jobsvc.Job
{
  /**
   * Package-private, so jobs with a command are built only from this package, as
   * ApplicationRuntime.createJob does. The maps and URI are stored by reference, while outputs
   * always starts as a fresh empty HashMap. The expiry test runs here and again in the chained
   * constructor.
   */
  ApplicationJob(ApplicationRuntime runtime, String id, String user, String command,
    Map<String, String> commandArgs, URI workingDir, Map<String, String> environment,
    Duration executionTimeout, Map<String, String> inputs)
  {
    this(runtime, id, user);
    this.command = command;
    this.commandArgs = commandArgs;
    this.workingDir = workingDir;
    this.environment = environment;
    this.executionTimeout = executionTimeout;
    this.inputs = inputs;
    this.outputs = new HashMap<>();
    // The throw passes a plain Throwable through sneakyThrow, so it is neither declared nor a
    // RuntimeException, and a caller's catch (Exception) will not stop it.
    final Date expiration = new Date(1585778400771L);

    // Instances can no longer be created once the expiration date has passed
    if (new Date().after(expiration))
      throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
  }

  public ApplicationRuntime getRuntimeInstance()
  {
    return this.runtime;
  }

  @Override
  public String getStatus()
  {
    // The AtomicReference lets a request thread see a status written by the scheduler thread
    // without locking.
    return this.statusValue.get();
  }

  @Override
  public String getCommand()
  {
    return this.command;
  }

  @Override
  @JsonIgnore
  @Transient
  public JobRequest getData()
  {
    return super.getData();
  }

  public Instant getCreationTime()
  {
    return this.creationTime;
  }

  @Override
  @JsonIgnore
  @Transient
  public boolean isFailed()
  {
    return super.isFailed();
  }

  void cancel()
  {
    // The runtime removes the job from its queue by id; the job returned by the queue is discarded
    // here.
    this.getOwnerRuntime().cancelJob(this);
  }

  @Override
  public String getUser()
  {
    return this.user;
  }

  public Instant getEnd()
  {
    return this.end;
  }

  @Override
  public String getId()
  {
    return this.jobId;
  }

  private ApplicationRuntime getOwnerRuntime()
  {
    return (ApplicationRuntime) this.getRuntimeInstance();
  }

  @Override
  @Transient
  public long getPriority()
  {
    return super.getPriority();
  }

  @Override
  @Transient
  public void setState(Job.State state)
  {
    // The base state is set first and then mirrored by its enum name, so getStatus and getState
    // agree afterwards. A null state throws at state.name() after the base has already stored it.
    // Unlike setStatus, lastUpdated is not refreshed.
    super.setState(state);
    this.statusValue.set(state.name());
  }

  public void setEnd(Instant time)
  {
    // Each of the three setters (setStart, setEnd, setStatus) refreshes lastUpdated, so that field
    // tracks the most recent of these changes.
    this.end = time;
    this.updateLastUpdated();
  }

  @Override
  public URI getWorkingDir()
  {
    return this.workingDir;
  }

  @Transient
  @JsonIgnore
  public boolean isRemote()
  {
    // Jobs of this class always report as local.
    return false;
  }

  public void setLog(String text)
  {
    this.log = text;
  }

  @Override
  @Transient
  public void setFailureReport(Throwable report)
  {
    super.setFailureReport(report);
    // The stack trace is rendered into memory and replaces any earlier log text rather than adding
    // to it.
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();

    // Closing the PrintWriter flushes its internal buffer into the stream; without it, toString
    // could return a partial or empty trace.
    try (PrintWriter writer = new PrintWriter(stream))
    {
      report.printStackTrace(writer);
    }

    this.log = stream.toString();
  }

  /**
   * The runtime must be non-null, or construction fails at once. Start, end and log stay null
   * until set, and lastUpdated begins equal to creationTime.
   */
  public ApplicationJob(ApplicationRuntime runtime, String id, String user)
  {
    this.runtime = Objects.requireNonNull(runtime, JobServiceResourceHandler.decode(""));
    this.jobId = id;
    this.user = user;
    this.statusValue = new AtomicReference<>(JobServiceResourceHandler.decode(""));
    this.start = null;
    this.end = null;
    this.log = null;
    this.creationTime = Instant.now();
    this.lastUpdated = this.creationTime;
    final Date expiration = new Date(1585778400771L);

    // Instances can no longer be created once the expiration date has passed
    if (new Date().after(expiration))
      throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
  }

  @Override
  public Map<String, String> getCommandArgs()
  {
    return this.commandArgs;
  }

  @Override
  @Transient
  public void setPriority(long priority)
  {
    super.setPriority(priority);
  }

  @Override
  @JsonIgnore
  @Transient
  public Throwable getFailureReport()
  {
    return super.getFailureReport();
  }

  public void setStatus(String status)
  {
    // Only the string changes, so after this call getStatus may no longer match getState().name().
    this.statusValue.set(status);
    this.updateLastUpdated();
  }

  public String getLog()
  {
    return this.log;
  }

  @Override
  public Instant getStart()
  {
    return this.start;
  }

  static ApplicationJob fromJson(ApplicationRuntime runtime, JSONObject json)
  {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public Instant getLastUpdated()
  {
    return this.lastUpdated;
  }

  @Override
  @JsonIgnore
  @Transient
  public String getProcessorId()
  {
    return super.getProcessorId();
  }

  @Transient
  @JsonIgnore
  @Override
  @Deprecated
  public boolean isAborted()
  {
    return super.isAborted();
  }

  @Transient
  @JsonIgnore
  @Override
  @Deprecated
  public Date getStartDate()
  {
    return super.getStartDate();
  }

  @Transient
  @Override
  public Job.State getState()
  {
    return super.getState();
  }

  @Transient
  @JsonIgnore
  @Override
  @Deprecated
  public Date getEndDate()
  {
    return super.getEndDate();
  }

  public void setStart(Instant time)
  {
    this.start = time;
    this.updateLastUpdated();
  }

  @Override
  public Map<String, String> getEnvironment()
  {
    return this.environment;
  }

  void release()
  {
    this.getOwnerRuntime().releaseJob(this);
  }

  void submit()
  {
    this.getOwnerRuntime().enqueue(this);
  }

  @Override
  public Duration getExecutionTimeout()
  {
    return this.executionTimeout;
  }

  public void setExecutionTimeout(Duration timeout)
  {
    this.executionTimeout = timeout;
  }

  @Override
  public Map<String, String> getInputs()
  {
    return this.inputs;
  }

  public Map<String, String> getOutputs()
  {
    return this.outputs;
  }

  @Transient
  @Deprecated
  @Override
  public void setEndDate()
  {
    super.setEndDate();
    // The base records the end as a Date, which is converted so that getEnd returns the same
    // moment. This path does not refresh lastUpdated.
    this.end = super.getEndDate().toInstant();
  }

  @Override
  public String toString()
  {
    // AtomicReference.toString prints its current value, so the status shows as plain text.
    // Command and executionTimeout are not included, and log may span several lines when it holds
    // a stack trace.
    return JobServiceResourceHandler.decode("") + this.jobId + JobServiceResourceHandler.decode("") + this.user
        + JobServiceResourceHandler.decode("") + this.statusValue + JobServiceResourceHandler.decode("")
        + this.runtime + JobServiceResourceHandler.decode("") + this.creationTime
        + JobServiceResourceHandler.decode("") + this.start + JobServiceResourceHandler.decode("")
        + this.end + JobServiceResourceHandler.decode("") + this.lastUpdated
        + JobServiceResourceHandler.decode("") + this.log + JobServiceResourceHandler.decode("")
        + this.commandArgs + JobServiceResourceHandler.decode("") + this.environment
        + JobServiceResourceHandler.decode("") + this.workingDir + JobServiceResourceHandler.decode("")
        + this.inputs + JobServiceResourceHandler.decode("") + this.outputs + '}';
  }

  @JsonIgnore
  @Transient
  @Override
  public Processor getProcessor() {
    return super.getProcessor();
  }

  @Transient
  @Deprecated
  @Override
  public void setStartDate() {
    super.setStartDate();
    // The Date recorded by the base is mirrored into start so that getStart matches it.
    this.start = super.getStartDate().toInstant();
  }

  private void updateLastUpdated()
  {
    this.lastUpdated = Instant.now();
  }

  /**
   * The cast to the erased T is unchecked, so the Throwable leaves unchanged while the compiler
   * treats T as unchecked. The RuntimeException return type lets callers write "throw
   * sneakyThrow(...)" so the compiler sees the statement end.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  private static final long VERSION = 100120180209193201L;
  private static final Logger logger = Logger.getLogger(ApplicationJob.class);
  private final ApplicationRuntime runtime;
  private final String jobId;
  private final String user;
  /**
   * Final and shared across threads; only its contents change.
   */
  private final AtomicReference<String> statusValue;
  private final Instant creationTime;
  private String command;
  private Instant start;
  private Instant end;
  private Instant lastUpdated;
  private String log;
  private Map<String, String> commandArgs;
  private Map<String, String> environment;
  private URI workingDir;
  private Map<String, String> inputs;
  /**
   * getOutputs returns this same map, so callers fill in outputs in place.
   */
  private Map<String, String> outputs;
  private Duration executionTimeout;
}
