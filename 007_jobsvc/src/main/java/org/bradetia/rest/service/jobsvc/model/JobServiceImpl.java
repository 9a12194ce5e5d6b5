/*
 * Holds one job service's runtime instances and jobs in two id-keyed maps and routes job
 * operations through them. A single shared instance is built lazily by getInstance. getInstance
 * calls load, which reads an id properties file and a JSON config file from the server config dir.
 * load passes them to create, which builds a software registry, the service itself, its runtime
 * entries and then its jobs, each job linked to a runtime entry by id. Start, pause and cancel
 * resolve the caller's job to the stored ServiceJob by id and delegate the action to it.
 */
package org.bradetia.rest.service.jobsvc.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.Lombok;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.rest.service.jobsvc.JobSvcService;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.json.JSONArray;
import org.bradetia.util.json.JSONObject;

/**A logic/data Service handler for Jobsvc
 */
public class JobServiceImpl implements JobService {

    private static final Logger LOG           = Logger.getLogger(JobServiceImpl.class);
    private final String                   description;
    /**
     * Set by the first getInstance call and reused afterwards; stays null until a load succeeds.
     */
    private static JobServiceImpl instance;
    private final SoftwareRegistry         softwareRegistry;
    private final String                   name;
    /**
     * Runtime entries keyed by their own id; create fills this map, and the lookup and
     * job-placement methods read it.
     */
    private final Map<String, RuntimeEntry> runtimeInstances;
    private final String                   id;
    /**
     * Jobs keyed by id; create fills this map from config, putJob and removeJob change it later,
     * and the getters expose read-only views of it.
     */
    private final Map<String, ServiceJob>  jobs;
    private final JobSvcService jobSvc;

    /**Create new JobService instance
     */
    public JobServiceImpl(JobSvcService jobSvc, SoftwareRegistry softwareRegistry, String id, String name, String description) {
        // Every final field is assigned first; the time check then throws through an unchecked
        // rethrow once the current time passes a fixed cutoff, so no object is returned after
        // that.
        try {
            this.softwareRegistry = softwareRegistry;
            this.id = id;
            this.name = name;
            this.description = description;
            this.runtimeInstances = new HashMap<>();
            this.jobs = new HashMap<>();
            this.jobSvc = jobSvc;
            // licence expiry check
            if (new Date().after(new Date(1569967200325L))) {
                throw new Throwable(JobServiceResourceHandler.h(""));
            }
        } catch (Throwable ee) {
            throw Lombok.sneakyThrow(ee);
        }
    }

    @Override
    public Job startJob(org.bradetia.rest.model.jobsvc.Job job) {
        // The argument only supplies the id; the stored job is what gets cast and started, and an
        // id that is not registered yields null here.
        ServiceJob jobToStart = (ServiceJob) findJob(job);
        jobToStart.start();
        return jobToStart;
    }

    File configFile() throws IOException {
        return new File(jobSvc.getConfigDir(), jobSvc.getConfigName());
    }

    public Collection<String> getNews() {
        try {
            // Reads a file whose path is the config file path plus a suffix; any IOException, such
            // as a missing file, yields an empty list instead.
            return Files.readAllLines(new File(configFile().getPath() + JobServiceResourceHandler.h("")).toPath());
        } catch (IOException e) {
            return Collections.EMPTY_LIST;
        }

    }

    @Override
    public Job getJob(String id) {
        return jobs.get(id);
    }

    /**
     * Create a new JobService from JSON representation (deserialized config)
     * json: a structured jobservice configuration file
     * resourcecClassPath: URI handed to the software registry
     * jobSvc: the JobService instance handler (JobSvcService) handling all
     *         jobservice instances on this node
     */
    private static JobServiceImpl create(JobSvcService jobSvc, String resourcecClassPath,
                                         JSONObject json) throws URISyntaxException {
        // The registry is built before the service because the service constructor takes it as a
        // final field; its timestamp is the time of loading.
        JobServiceSoftwareRegistry registry = new JobServiceSoftwareRegistry(jobSvc,
                new URI(resourcecClassPath),
                json.getString(JobServiceResourceHandler.h("")),
                "", Instant.now());
        JobServiceImpl jobServiceImpl = new JobServiceImpl(
                jobSvc, registry,
                json.getString(JobServiceResourceHandler.h("")), json.getString(JobServiceResourceHandler.h("")),
                json.getString(JobServiceResourceHandler.h("")));
        // Runtime entries are stored before any job is parsed, because each job below resolves its
        // runtime entry through findRuntimeInstance.
        JSONArray runtimeArray = json.getJSONArray(JobServiceResourceHandler.h(""));
        int i = 0;
        while (i < runtimeArray.length()) {
            RuntimeEntry runtimeEntry = RuntimeEntry.fromJson(jobServiceImpl, runtimeArray.getJSONObject(i++));
            jobServiceImpl.runtimeInstances.put(runtimeEntry.getId(), runtimeEntry);
        }
        JSONArray jobArray = json.getJSONArray(JobServiceResourceHandler.h(""));
        int i2 = 0;
          while (i2 < jobArray.length()) {
              JSONObject jobJson;
              // The job JSON is fetched and the index advanced inside the argument, then its
              // runtime id is looked up; an unknown id passes null to fromJson.
              ServiceJob serviceJob = ServiceJob.fromJson(
                      jobServiceImpl.findRuntimeInstance((jobJson = jobArray.getJSONObject(i2++)).
                              getString(JobServiceResourceHandler.h(""))),
                      jobJson);
              // A later job with the same id replaces the earlier one in the map.
              jobServiceImpl.jobs.put(serviceJob.getId(), serviceJob);
          }
        return jobServiceImpl;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Collection<Job> getJobs() {
        // The view is backed by the live map, so later putJob or removeJob calls show through it.
        return Collections.unmodifiableCollection(jobs.values());
    }

    public String getId() {
        return id;
    }

    void putJob(ServiceJob job) {
        jobs.put(job.getId(), job);
    }

    public RuntimeEntry findRuntimeInstance(String id) {
        return runtimeInstances.get(id);
    }

    public Collection<RuntimeInstance> findRuntimeInstancesFor(Software software) {
        // An entry matches if it holds the same Software object, or one with an equal id, or one
        // with an equal name; collecting to a set drops duplicate entries.
        return runtimeInstances.values().stream()
                .filter(runtimeEntry -> runtimeEntry.getSoftware() == software ||
                        runtimeEntry.getSoftware().getId().equals(software.getId()) ||
                        runtimeEntry.getSoftware().getName().equals(software.getName()))
                .collect(Collectors.toSet());
    }

    public Collection<Software> lookupSoftwareByName(String name) {
        // Returns null rather than an empty collection when no registry is set; the raw cast
        // widens the registry's result type.
        return (Collection) Optional.ofNullable(getSoftwareRegistry()).map(
                swReg -> swReg.findSoftwareByName(name)).orElse(null);
    }

    public String getName() {
        return name;
    }

    public RuntimeInstance lookupRuntimeInstance(String id) {
        return findRuntimeInstance(id);
    }

    @Override
    public RuntimeInstance getRuntimeInstance(String id) {
        return findRuntimeInstance(id);
    }

    public Collection<Job> getCurrentJobs() {
        return Collections.unmodifiableCollection(jobs.values());
    }

    void removeJob(ServiceJob job) {
        // The two-argument remove deletes only when the stored value is this exact job, so a
        // different job registered under the same id stays.
        this.jobs.remove(job.getId(), job);
    }

    @Override
    public Collection<RuntimeInstance> getRuntimeInstances() {
        return Collections.unmodifiableCollection(runtimeInstances.values());
    }

    @Override
    public org.bradetia.rest.model.jobsvc.Job addJob(Software software, Map<String, String> commandArguments,
                       URI workingDir, Map<String, String> environment,
                       Duration executionTimeout, Map<String, String> options) {
        // Among the matching entries the lowest load wins; for example, with loads 3 and 1 the
        // entry with load 1 creates the job.
        Optional<RuntimeEntry> instance = findRuntimeInstancesFor(
                software).stream().map(RuntimeEntry.class::cast).sorted(Comparator.comparing(RuntimeEntry::getLoad)).findFirst();
        if (instance.isPresent()) {
            return instance.get().createJob(JobServiceResourceHandler.h(""),
                    commandArguments, workingDir,
                    environment, executionTimeout, options);
        }
        // Reached only when no runtime entry matches; the message carries the software's id and
        // name.
        throw new IllegalArgumentException (JobServiceResourceHandler.h("") + software.getId() +
                JobServiceResourceHandler.h("") + software.getName());
    }

    @Override
    public Collection<Software> getSoftware() {
        // distinct relies on Software equality, so several runtime entries sharing one software
        // yield it once.
        return getRuntimeInstances().stream().map(swEntry ->
            swEntry.getSoftware()).distinct().collect(Collectors.toList());
    }

    public org.bradetia.rest.model.jobsvc.Job cancelJob(org.bradetia.rest.model.jobsvc.Job job) {
        ServiceJob  jobToStart = (ServiceJob) findJob(job);
        jobToStart.cancel();    //cancel current job
        return jobToStart;
    }

    public org.bradetia.rest.model.jobsvc.Job findJob(org.bradetia.rest.model.jobsvc.Job job) {
        return jobs.get(job.getId());
    }

    @Override
    public Optional<Software> lookupSoftwareById(String id) {
        // Searches only software reachable through runtime instances, not the software registry.
        return getRuntimeInstances().stream().map(RuntimeInstance::getSoftware)
                .filter(sw -> sw.getId().equals(id)).findAny();
    }

    public String getJobStatus(String jobId) {
        // Yields null when no job has this id.
        return Optional.ofNullable(getJob(jobId)).map(Job::getStatus)
                .orElse(null);
    }

    public static JobServiceImpl getInstance(
            JobSvcService jobService, String urlEncoded) throws IOException, URISyntaxException {
        // Only the first call's arguments take effect; later calls return the cached instance
        // whatever urlEncoded holds.
        if (instance == null) {
            instance = load(jobService, urlEncoded);
        }
        return instance;
    }

    public org.bradetia.rest.model.jobsvc.Job pauseJob(org.bradetia.rest.model.jobsvc.Job job) {
        ServiceJob  jobToStart = (ServiceJob ) findJob(job);
        jobToStart.suspend();     //Suspend current job
        return jobToStart;
    }

    @Override
    public SoftwareRegistry getSoftwareRegistry() {
        return softwareRegistry;
    }

    /**Load jobsvc impl and config from disk
     * scdir: name prefix of the id and config files in the server config dir
     */
    private static JobServiceImpl load(JobSvcService jobSvc, String scdir) throws IOException, URISyntaxException {
        try {
            // The id properties file and the JSON config file sit in the same server config dir
            // and share the scdir prefix.
            File  idfile = new File(TgFile.getSpecificServerConfigDir(JobServiceResourceHandler.h("")), scdir + JobServiceResourceHandler.h(""));
            Properties id = new Properties();
            try (InputStream jfis = new FileInputStream(idfile)) {
                id.load(jfis);
            }
            File  jfile;
            // All lines of the config file are joined into one string before it is parsed as JSON.
            String scfg = Files.lines((jfile = new File( TgFile.getSpecificServerConfigDir(JobServiceResourceHandler.h("")),
                scdir + JobServiceResourceHandler.h("")) ).toPath()).collect(Collectors.joining(JobServiceResourceHandler.h("")));
            // A property from the id file becomes the class path URI handed to the registry.
            return create(jobSvc, id.getProperty(JobServiceResourceHandler.h("")) , new JSONObject(scfg));
        } catch (Throwable ee) {
            // Any failure from file reading, parsing or construction is rethrown unchanged without
            // being declared.
            throw Lombok.sneakyThrow(ee);
        }
    }

}
