/*
 * Represents one configured application runtime that accepts jobs and runs them on its own
 * scheduler thread. fromJson builds it from a JSON record: a nested config object names the
 * software, command entries fill configs, and optional license and fee arrays fill the sets. The
 * constructor reads a stored id counter from a file next to the service config. It then wires a
 * ProcessingQueue, a JobProcessor and a JobScheduler, whose thread enqueue starts on first use.
 * createJob resolves the command and draws an id from nextJobId, which writes the next counter
 * value back to that file, then registers the job with the ConfiguredJobService.
 */
package org.bradetia.rest.service.jobsvc.model;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.JobScheduler;
import org.bradetia.process.ProcessingQueue;
import org.bradetia.process.Processor;
import org.bradetia.process.applications.RuntimeConfiguration;
import org.bradetia.process.applications.RuntimeDescriptor;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.jobsvc.JobProcessor;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;
import org.bradetia.util.Assertions;
import org.bradetia.util.StringHelper;
import org.bradetia.util.json.JSONArray;
import org.bradetia.util.json.JSONObject;

public class ApplicationRuntime implements RuntimeInstance, RuntimeDescriptor
{
  /**
   * Required values are read with getJSONObject and getString. Optional arrays come from
   * optJSONArray, whose null result for an absent key is tested below.
   */
  static ApplicationRuntime fromJson(ConfiguredJobService service, JSONObject json) throws URISyntaxException
  {
    final JSONObject configJson = json.getJSONObject(JobServiceResourceHandler.decode(""));
    final String softwareId = configJson.getString(JobServiceResourceHandler.decode(""));
    final String softwareName = configJson.getString(JobServiceResourceHandler.decode(""));
    final SoftwareLink link = new SoftwareLink(service, softwareId, softwareName);
    final ApplicationRuntime runtime = new ApplicationRuntime(service, json.getString(JobServiceResourceHandler.decode("")),
        link, json.getString(JobServiceResourceHandler.decode("")), json.getString(JobServiceResourceHandler.decode("")));
    JSONArray commandArray = json.optJSONArray(JobServiceResourceHandler.decode(""));

    // With no command entries, one JobCommands is made whose command is the software name and
    // whose other two arguments are null. Entries are keyed by getCommand, so a repeated command
    // name replaces the earlier one.
    if ((commandArray == null) || (commandArray.length() <= 0))
    {
      final JobCommands command = new JobCommands(softwareName, null, softwareName, null);
      runtime.configs.put(command.getCommand(), command);
    }
    else
    {
      for (int i = 0; i < commandArray.length(); i++)
      {
        final JobCommands command = JobCommands.fromJson(commandArray.getJSONObject(i));
        runtime.configs.put(command.getCommand(), command);
      }
    }

    // If this is null or empty, getDefaultCommand falls back to the RuntimeDescriptor default.
    runtime.defaultCommand = configJson.optString(JobServiceResourceHandler.decode(""));
    final JSONArray licenseArray = json.optJSONArray(JobServiceResourceHandler.decode(""));

    if (licenseArray != null)
    {
      // The sets collapse duplicate license or fee strings into one entry.
      for (int i = 0; i < licenseArray.length(); i++)
        runtime.licenseTypes.add(licenseArray.getString(i));
    }

    final JSONArray feeArray = json.optJSONArray(JobServiceResourceHandler.decode(""));

    if (feeArray != null)
    {
      for (int i = 0; i < feeArray.length(); i++)
        runtime.applicableFees.add(feeArray.getString(i));
    }

    return runtime;
  }

  @Override
  public String getDefaultCommand()
  {
    if (StringHelper.isNullOrEmpty(defaultCommand))
      return RuntimeDescriptor.super.getDefaultCommand();

    return defaultCommand;
  }

  public ApplicationRuntime(ConfiguredJobService service, String id, Software software, String status, String platform)
  {
    this.jobService = service;
    this.serviceId = id;
    this.software = software;
    this.configs = new HashMap<>();
    this.status = status;
    this.platform = platform;
    this.licenseTypes = new HashSet<>();
    this.applicableFees = new HashSet<>();
    // The counter stays at 1 when reading the file throws an IOException, for example when the
    // file does not exist yet. A line that parseLong rejects raises NumberFormatException, which
    // this catch does not handle, so construction fails.
    long counter = 1;

    try
    {
      final File file = new File(service.getConfigFile().getPath() + JobServiceResourceHandler.decode("") + id + JobServiceResourceHandler.decode(""));
      counter = Long.parseLong(Files.readLines(file, Charset.defaultCharset()).stream()
        .findAny().orElse(JobServiceResourceHandler.decode("")));
    }
    catch (IOException ignored)
    {
    }

    this.idCounter = new AtomicLong(counter);
    this.queue = new ProcessingQueue<>(this.serviceId);
    this.processor = new JobProcessor<>(JobServiceResourceHandler.decode("") + id + JobServiceResourceHandler.decode("") + software.getName());
    this.scheduler = new JobScheduler<>(this.queue, 0, 0L, true, this.processor);
    // The thread is created but not started here; enqueue starts it.
    this.thread = new Thread(this.scheduler::run);
    this.defaultCommand = null;
    final Date expiration = new Date(1585778400771L);

    // Instances can no longer be created once the expiration date has passed
    if (new Date().after(expiration))
      throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
  }

  public Collection<String> getApplicableFees()
  {
    return Collections.unmodifiableCollection(this.applicableFees);
  }

  public String getPlatform()
  {
    return this.platform;
  }

  public String getId()
  {
    return this.serviceId;
  }

  /**
   * Synchronized so that two first calls cannot both see a dead thread and both call start, which
   * would throw IllegalThreadStateException for the second caller.
   */
  public synchronized int enqueue(ApplicationJob job)
  {
    if (!this.thread.isAlive())
      this.thread.start();

    return this.queue.enqueue(job);
  }

  public long getEnqueuedJobCount()
  {
    return this.queue.getEnqueuedJobsTotal();
  }

  public RuntimeConfiguration getConfig(String name)
  {
    return this.configs.get(name);
  }

  ApplicationJob createJob(String user, String command, Map<String, String> commandArgs, URI workingDir,
    Map<String, String> environment, Duration executionTimeout, Map<String, String> inputs)
  {
    final Set<String> commands = this.getCommands();
    String resolvedCommand;

    // The default command is used as returned and is not checked against getCommands. A named
    // command goes to Assertions.check with a message that names it, and the supplier yields null
    // when the command is not listed. Because getCommands can be overridden, LocalRuntime checks
    // against its descriptor's set instead.
    if (StringHelper.isNullOrEmpty(command))
      resolvedCommand = this.getDefaultCommand();
    else
      resolvedCommand = Assertions.check(JobServiceResourceHandler.decode("") + command + JobServiceResourceHandler.decode(""), () ->
        commands.contains(command) ? command : null);

    // The id is drawn and written to the file before the ApplicationJob constructor runs, so a
    // constructor failure still uses up that id.
    final ApplicationJob job = new ApplicationJob(this, this.nextJobId(), user, resolvedCommand, commandArgs,
        workingDir, environment, executionTimeout, inputs);
    this.jobService.putJob(job);

    return job;
  }

  public ApplicationJob cancelJob(ApplicationJob job)
  {
    return this.queue.cancel(job.getId());
  }

  public String getStatus()
  {
    return this.status;
  }

  public Collection<String> getLicenseType()
  {
    return Collections.unmodifiableCollection(this.licenseTypes);
  }

  private String nextJobId()
  {
    // getAndIncrement returns the current value and advances it. For example, if the file held 7,
    // this job gets 7 and the file is rewritten with 8, the value the counter now holds.
    long counter = this.idCounter.getAndIncrement();

    try
    {
      final File file = new File(this.jobService.getConfigFile().getPath() + JobServiceResourceHandler.decode("") + this.serviceId + JobServiceResourceHandler.decode(""));

      // Persist the next free value so that a restart does not hand out this id again
      Files.asCharSink(file, Charset.defaultCharset()).write(Long.toString(counter + 1));
    }
    catch (IOException ex)
    {
      // The in-memory counter has already advanced, so the lost value is skipped. The
      // IllegalStateException carries only the runtime id, and the IOException appears only in the
      // log.
      logger.fatal(JobServiceResourceHandler.decode("") + this.getId(), ex);
      throw new IllegalStateException(JobServiceResourceHandler.decode("") + this.getId());
    }

    // The id is this runtime's id, then a separator, then the counter value.
    return this.getId() + JobServiceResourceHandler.decode("") + counter;
  }

  void releaseJob(ApplicationJob job)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Software getSoftware()
  {
    return this.software;
  }

  public Processor<Job<JobRequest>> getProcessor()
  {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public JobService getJobService()
  {
    return this.jobService;
  }

  public Set<String> getCommands()
  {
    // This is a read-only view of the live key set, so commands added later to configs appear in
    // it.
    return Collections.unmodifiableSet(this.configs.keySet());
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  private static final Logger logger = Logger.getLogger(ApplicationRuntime.class);
  private final ConfiguredJobService jobService;
  private final Software software;
  /**
   * Holds the next id to hand out, seeded from the file by the constructor.
   */
  private final AtomicLong idCounter;
  private final Processor<ApplicationJob> processor;
  private final String serviceId;
  private final JobScheduler<ApplicationJob> scheduler;
  private String defaultCommand;
  private final Set<String> applicableFees;
  private final Thread thread;
  private final String status;
  private final String platform;
  private final ProcessingQueue<ApplicationJob> queue;
  private final Set<String> licenseTypes;
  /**
   * Maps each command name to its configuration; getConfig and getCommands read it.
   */
  private final Map<String, RuntimeConfiguration> configs;
}
