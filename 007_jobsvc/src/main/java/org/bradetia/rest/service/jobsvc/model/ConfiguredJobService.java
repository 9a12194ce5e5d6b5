/*
 * Holds one job service's runtimes and jobs in memory and sends job requests to runtimes. load
 * reads a properties file for the registry URL and an optional application-registry name, then
 * reads a second file as JSON and passes it to fromJson. fromJson fills runtimeInstances first, so
 * that each job entry can then be bound to a runtime by id. addJob picks, among the runtimes
 * offering the requested software, the one with the fewest enqueued jobs; start, pause and cancel
 * look the job up by id and act on it. getInstance caches the first loaded service in a static
 * field.
 */
package org.bradetia.rest.service.jobsvc.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.applications.LocalApplicationDescriptor;
import org.bradetia.process.applications.LocalApplicationRegistry;
import org.bradetia.rest.client.swreg.SwRegClient;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.rest.service.jobsvc.JobSvcService;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;
import org.bradetia.util.StringHelper;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.json.JSONArray;
import org.bradetia.util.json.JSONObject;

public class ConfiguredJobService implements JobService
{
  
 
  /**
   * Null until loadApplications assigns it, which happens only when the properties name an
   * application registry.
   */
  private LocalApplicationRegistry applicationRegistry;

  /**
   * Keyed by runtime id and filled from JSON runtimes and then from local applications; a later
   * put with the same id replaces the earlier runtime.
   */
  private final Map<String, ApplicationRuntime> runtimeInstances;

  private final String serviceName;

  /**
   * Keyed by job id; fromJson and putJob add entries, and removeJob drops an entry only while it
   * still maps to that same job object.
   */
  private final Map<String, ApplicationJob> jobs;

  private static final Logger LOGGER = Logger.getLogger(ConfiguredJobService.class);

  /**
   * Set by the first getInstance call; later calls return it and ignore their arguments.
   */
  private static ConfiguredJobService instance;

  private final String description;

  private final JobSvcService service;

  @Override
  public Set<RuntimeInstance> getRuntimeInstances() {
    // Copies the values into a new set, so callers get a read-only snapshot that later puts do not
    // change.
    return Collections.unmodifiableSet(new HashSet<>(runtimeInstances.values()));
  }

  @Override
  public ApplicationJob getJob(String id) {
    // Gives null for an unknown id.
    return jobs.get(id);
  }

  private static ConfiguredJobService fromJson(final JobSvcService service, SwRegClient r,
      JSONObject jo)
      throws URISyntaxException
  {
    // The service is built before any runtime or job, so that both can be given it as their
    // parent.
    ConfiguredJobService js = new ConfiguredJobService(service,r, jo.getString(JobServiceResourceHandler.decode("")),
        jo.getString(JobServiceResourceHandler.decode("")),
        jo.getString(JobServiceResourceHandler.decode("")));

    // An absent array means the JSON contributes no runtimes.
    JSONArray ri = jo.optJSONArray(JobServiceResourceHandler.decode(""));
    if (( ri) != null)
    {
      for (int riIndex = 0; riIndex < ri.length(); riIndex++)
      {
        ApplicationRuntime ar = ApplicationRuntime.fromJson(js, ri.getJSONObject(riIndex));
        js.runtimeInstances.put(ar.getId(), ar);
      }
    }
    JSONArray jobArray = jo.optJSONArray(JobServiceResourceHandler.decode(""));
    if (( jobArray) != null)
    {
      for (int jobIndex = 0; jobIndex < jobArray.length(); jobIndex++)
      {
        JSONObject jaItem = jobArray.getJSONObject(jobIndex);
        // Each job names its runtime by id, so this loop must follow the runtime loop; an id not
        // registered above makes findRuntimeInstance hand null to ApplicationJob.fromJson.
        ApplicationJob aj = ApplicationJob.fromJson(js.findRuntimeInstance(jaItem.getString(JobServiceResourceHandler.decode(""))), jaItem);
        js.jobs.put(aj.getId(), aj);
      }
    }
    return js;
  }

  @JsonIgnore
  @Transient
  public SwRegClient getRegistryClient() {
    return registryClient;
  }

  /**
   * Backs getSoftwareRegistry; the getter is hidden from JSON output.
   */
  private final SwRegClient registryClient;

  public List<String> getNews() {
    try
    {
      // The news file is the config file's path plus a suffix; any read failure, including a
      // missing file, yields an empty list instead of an error.
      return Files.readAllLines(new File(getConfigFile().getPath() + JobServiceResourceHandler.decode("")).toPath());
    }
    catch (final IOException e)
    {
      return Collections.emptyList();
    }

  }

  @Override
  public Optional<Software> lookupSoftwareById(final String id) {
    // Searches only software that has a runtime here, so the Optional is empty when no runtime
    // offers that id.
    return getRuntimeInstances().stream()
        .map(RuntimeInstance::getSoftware).filter(sw -> 
      sw.getId().equals(id)).findAny();
  }

  
  public static ConfiguredJobService getInstance(JobSvcService service, 
      String configName) throws IOException, URISyntaxException 
  {
    if (instance == null)
    {
      instance = load(service, configName);
    }
    return instance;
  }

  @SuppressWarnings("unchecked")
  public Job<JobRequest> createJob(final JobRequest req) {
    // get() throws NoSuchElementException when no runtime offers the requested application; the
    // request fields fill the eight-argument addJob by position.
    final Job<JobRequest> j = (Job<JobRequest>) addJob(req.getUser(), lookupSoftwareById(req.getApplication().getId()).get(), req.getCommand(), req.getCommandArgs(), req.getWorkingDir(), req.getEnvironment(), req.getExecutionTimeout(), req.getInputs());


    // State is set only after the runtime has returned the new job.
    j.setState(Job.State.created);
    return j;
  }

  @Override
  public RuntimeInstance getRuntimeInstance(String id) {
    return findRuntimeInstance(id);
  }

  public String getDescription() {
    return description;
  }

  public void removeFrameworkEventListener(FrameworkEventListener listener) {
    // Listener registration is not supported; both add and remove throw on every call.
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public ConfiguredJobService(JobSvcService service,
      final SwRegClient registryClient, final String serviceId, final String serviceName,
      final String description)
  {
    this.registryClient = registryClient;
    this.serviceId = serviceId;
    this.serviceName = serviceName;
    this.description = description;
    runtimeInstances = new HashMap<>();

    jobs = new HashMap<>();
    this.service = service;
    // Assigned later by loadApplications.
    applicationRegistry   = null;
    // refuses to work after a fixed expiry time
    Date date = new Date(1585778400771L);
    // Checked on every construction, so once the current time passes the fixed timestamp, load and
    // fromJson fail as well.
    if (new Date().after(date)) {
      throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
    }
  }

  @Override
  public SoftwareRegistry getSoftwareRegistry() {
    return registryClient.getSoftwareRegistry();
  }

  public Set<RuntimeInstance> findRuntimeInstancesFor(Software software)
  {
    // A runtime matches if its software is the same object, has the same id or has the same name,
    // so two software entries that share a name share runtimes.
    return runtimeInstances.values().stream().filter( ri ->
    
    ri.getSoftware() == software || ri.getSoftware().getId().equals(software.getId()) ||
    ri.getSoftware().getName().equals(software.getName())).collect(Collectors.toSet());
  }

  @Override
  public Set<Software> lookupSoftwareByName(final String namePattern) {
    // The pattern is a regular expression that must match the whole name: "conv.*" matches
    // "converter", but "conv" does not.
    return getRuntimeInstances().stream().map(RuntimeInstance::getSoftware)
        .filter(sw -> sw.getName().matches(namePattern))
        .collect(Collectors.toSet());
  }

  public ApplicationJob pauseJob(final org.bradetia.rest.model.jobsvc.Job job) {
    // An unknown job id gives null here, and release then throws NullPointerException.
    final ApplicationJob aj = (ApplicationJob)findJob(job);
    aj.release();

    return aj;
  }

  public ApplicationJob cancelJob(final org.bradetia.rest.model.jobsvc.Job job) {
    final ApplicationJob aj = (ApplicationJob)findJob(job);
    aj.cancel();
    return aj;
  }

  private static ConfiguredJobService load(JobSvcService service, String configName) throws URISyntaxException, IOException 
  {
Properties p = new Properties();
// try-with-resources closes the stream even when parsing the properties fails.
try (InputStream is = new FileInputStream(new File(
    TgFile.getSpecificServerConfigDir(JobServiceResourceHandler.decode("")),
    configName+ JobServiceResourceHandler.decode("")));)
{
  p.load(is);
}
// The registry URL is required; without it loading stops with IllegalStateException before any
// JSON is read.
String registryUrl = Optional.ofNullable(p.getProperty(JobServiceResourceHandler.decode("")))
    .orElseThrow(() -> new IllegalStateException(JobServiceResourceHandler.decode("")));
SwRegClient r = SwRegClient.getInstance(new URI(registryUrl),service.getSslConfigurator());
// Null when the property is absent, which skips local application loading below.
String applicationsName = p.getProperty(JobServiceResourceHandler.decode(""),null);
File propFile = new File(
    TgFile.getSpecificServerConfigDir(JobServiceResourceHandler.decode("")),
    configName+ JobServiceResourceHandler.decode(""));

// The lines of the second file are joined into one string and parsed as a single JSON object.
String inlineJson = Files.lines(propFile.toPath()).collect(Collectors.joining(JobServiceResourceHandler.decode("")));

ConfiguredJobService cjs = fromJson(service,r, new JSONObject(inlineJson));
if (StringHelper.isNotEmpty(applicationsName))
{
      File serverConfigDir = TgFile.getSpecificServerConfigDir(
        JobServiceResourceHandler.decode(""));
       
       
      LocalApplicationRegistry lar = LocalApplicationRegistry
          .loadFrom(  new File(serverConfigDir,  applicationsName + 
              JobServiceResourceHandler.decode("")));
      // Runs after fromJson, so a local runtime whose id matches a JSON runtime replaces it.
      cjs.loadApplications(lar);
}

return cjs;


  }

  private final String serviceId;

  public String getId() {
    return serviceId;
  }

  void putJob(ApplicationJob createJob) {
    // Replaces any job already stored under the same id.
    jobs.put(createJob.getId(),createJob);
    
  }

  File getConfigFile() throws IOException
  {
    // Built from the owning service's config directory and name; getNews derives its path from
    // this.
    return new File(service.getConfigDir(),service.getConfigName());
    
  }

  @JsonIgnore
  @Transient
  public URI getURI() {
    return service.getFullURI();
  }

  @Override
  public ApplicationJob addJob(Software sw, Map<String, String> commandArgs, URI workingDir,
      Map<String, String> environment, Duration executionTimeout, Map<String, String> inputs)
  {
    // Passes null for the job name and for the working-directory string.
    return (ApplicationJob) addJob(null, sw, null, commandArgs, workingDir, environment, executionTimeout, inputs);
  }

  public RemoteJob addJob(String name, Software sw, String wDir,
      Map<String, String> parameters, URI callBackURI, 
      Map<String, String> inputFiles, Duration maxDuration, Map<String, String> outputLinks) 
  {
    // Candidates are sorted by enqueued job count and the first is taken; for counts 3, 0 and 2
    // the runtime with 0 is chosen, and ties fall to set iteration order.
    Optional<ApplicationRuntime> opt =
        findRuntimeInstancesFor(sw).stream().map(ApplicationRuntime.class::cast).sorted(Comparator.comparing(ApplicationRuntime::getEnqueuedJobCount))
        .findFirst();
    
    if (opt.isPresent())
    {
      return opt.get().createJob(name, wDir,  parameters, callBackURI, inputFiles, maxDuration, outputLinks);
    }
    // The message carries the software's id and name.
    throw new IllegalArgumentException(
            JobServiceResourceHandler.decode("")+
            sw.getId()+JobServiceResourceHandler.decode("")+
            sw.getName());
  }

  public void addFrameworkEventListener(FrameworkEventListener listener) {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
    
  }
  
  void removeJob(ApplicationJob job)
  {
    jobs.remove(job.getId(), job);
  }
  
  public Collection<org.bradetia.rest.model.jobsvc.Job> getCurrentJobs()
  {
    // Read-only snapshot of the jobs, independent of later changes.
    return Collections.unmodifiableSet(new HashSet<>(jobs.values()));
    
  }

  @Override
  public Set<Software> getSoftware() {
    return getRuntimeInstances().stream().map( ri -> ri.getSoftware())
        .distinct().collect(Collectors.toSet());
  }

  private void loadApplications(LocalApplicationRegistry lar) {
    applicationRegistry = lar;
// The checked view rejects insertion of non-descriptor elements; iteration reads the registry's
// set as usual.
for (LocalApplicationDescriptor lad : Collections.checkedSet(
    applicationRegistry.getApplications(),
    LocalApplicationDescriptor.class))
{
	// Each descriptor is wrapped in a LocalSoftware, whose constructor creates its LocalRuntime;
	// that runtime is registered under its own id.
	LocalRuntime runtime = new LocalSoftware(this,lad).getRuntime();
	runtimeInstances.put(runtime.getId(), runtime);
}
  }
  
  public String getJobStatus(final String jobId) {

    // Null when no job has that id.
    return Optional.ofNullable(getJob(jobId)).map(RemoteJob::getStatus).orElse(null);

  }
  

  public  ApplicationRuntime findRuntimeInstance(String runtimeInstanceId) 
  {
    return runtimeInstances.get(runtimeInstanceId);
  }

  public RemoteJob findJob(org.bradetia.rest.model.jobsvc.Job job) 
  {
   // Lookup is by id only, so any Job object with a matching id finds the stored instance.
   return jobs.get(job.getId());
  }

  @Override
  public Collection<org.bradetia.rest.model.jobsvc.Job> getJobs() {
    return Collections.unmodifiableSet(new HashSet<>(jobs.values()));
  }

  @Override
  public ApplicationJob startJob(org.bradetia.rest.model.jobsvc.Job job) {
   ApplicationJob aj = (ApplicationJob)findJob(job);
   aj.submit();
   return aj;
  }

  public RuntimeInstance lookupRuntimeInstance(String id) {
    return findRuntimeInstance(id);
  }

  public String getName() {
    return serviceName;
  }
  
  @Override
  public String toString() {
    return JobServiceResourceHandler.decode("")+getId()+
        JobServiceResourceHandler.decode("")+getName()+
        JobServiceResourceHandler.decode("")+getURI();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  
  
}
