/*
 * Job service kept as a single lazily loaded instance. On the first getInstance call it reads two
 * files named by the service id from the jobsvc server config directory: a properties file whose
 * "swreg" key gives the software-registry URI, and a JSON file with the service fields, runtime
 * instances and jobs. Runtime instances and jobs are held in HashMaps keyed by id. addJob sends a
 * new job to the matching runtime instance with the fewest enqueued jobs. startJob, pauseJob and
 * cancelJob look the stored job up by id and delegate to it. registerJob and unregisterJob let
 * package-level code maintain the job map.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.rest.service.jobsvc.JobSvcService;
import org.bradetia.util.io.TgFile;
import org.bradetia.util.json.JSONArray;
import org.bradetia.util.json.JSONObject;

public class JobServiceServerImpl implements JobService {

    private static final Logger log = Logger.getLogger(JobServiceServerImpl.class);

    /**
     * Once an instance is cached, later calls ignore their arguments, e.g. getInstance(s, "a")
     * then getInstance(s, "b") both return service "a"; if loading throws, nothing is cached and
     * the next call tries again.
     */
    public static JobServiceServerImpl getInstance(JobSvcService service, String id) throws IOException, URISyntaxException {
        if (instance == null) {
            instance = loadInstance(service, id);
        }
        return instance;
    }

    private static JobServiceServerImpl loadInstance(JobSvcService service, String id) throws IOException, URISyntaxException {

        // Resolves to <jobsvc config dir>/<id>.config.properties, with the JSON file beside it as
        // <id>.json.
        File configFile = new File(TgFile.getSpecificServerConfigDir("jobsvc"), id + ".config.properties");
        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(configFile);) {
            properties.load(input);
        }
        File jsonFile = new File(TgFile.getSpecificServerConfigDir("jobsvc"), id + ".json");
        String jsonCode = Files.lines(jsonFile.toPath()).collect(Collectors.joining("\n"));

        JSONObject jobSvcData = new JSONObject(jsonCode);
        // A missing "swreg" property yields null, and new URI(null) then fails with
        // NullPointerException.
        JobServiceServerImpl jss = fromJSON(service, properties.getProperty("swreg"), jobSvcData);
        return jss;
    }

    private static JobServiceServerImpl fromJSON(JobSvcService service, String swRegId, JSONObject jobSvcData) throws URISyntaxException {
        // The registry delegate is built from the registry URI and this service's JSON id.
        SoftwareRegistryDelegateServerImpl swReg = new SoftwareRegistryDelegateServerImpl(
                service, new URI(swRegId), jobSvcData.getString("id"), "", Instant.now()
        );
        JobServiceServerImpl jobSvc = new JobServiceServerImpl(service, swReg, jobSvcData.getString("id"), jobSvcData.getString("name"), jobSvcData.getString("description"));
        JSONArray runtimeInstancesData = jobSvcData.getJSONArray("runtimeInstances");
        for (int i = 0; i < runtimeInstancesData.length(); i++) {
            JSONObject runtimeInstanceData = runtimeInstancesData.getJSONObject(i);
            // Runtime instances are loaded before jobs because each job resolves its
            // "runtimeInstance" id through lookupRuntimeInstance; a repeated id replaces the
            // earlier entry.
            RuntimeInstanceServerImpl runtimeInstance = RuntimeInstanceServerImpl.fromJSON(jobSvc, runtimeInstanceData);
            jobSvc.runtimeInstances.put(runtimeInstance.getId(), runtimeInstance);
        }
        JSONArray jobsData = jobSvcData.getJSONArray("jobs");
        for (int i = 0; i < jobsData.length(); i++) {
            JSONObject jobData = jobsData.getJSONObject(i);
            String runtimeInstanceId = jobData.getString("runtimeInstance");
            // An id with no loaded runtime instance gives null here, which is passed on to
            // JobServerImpl.fromJSON.
            RuntimeInstanceServerImpl runtimeInstance = jobSvc.lookupRuntimeInstance(runtimeInstanceId);
            JobServerImpl job = JobServerImpl.fromJSON(runtimeInstance, jobData);
            jobSvc.jobs.put(job.getId(), job);
        }
        return jobSvc;
    }

    private static JobServiceServerImpl instance;

    private final SoftwareRegistry softwareRegistry;
    private final String id;
    private final String name;
    private final String description;
    private final Map<String, RuntimeInstanceServerImpl> runtimeInstances;
    private final Map<String, JobServerImpl> jobs;
    private final JobSvcService service;

    public JobServiceServerImpl(JobSvcService service,SoftwareRegistry swreg, String id, String name, String description) {
        this.softwareRegistry = swreg;
        this.id = id;
        this.name = name;
        this.description = description;
        this.runtimeInstances = new HashMap<>();
        this.jobs = new HashMap<>();
        this.service = service;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public SoftwareRegistry getSoftwareRegistry() {
        return softwareRegistry;
    }

    @Override
    public Optional<Software> lookupSoftwareById(String softwareId) {
        // Searches the software attached to runtime instances, not the registry; when several
        // instances share a matching software, findAny may return any of them.
        return getRuntimeInstances()
                .stream()
                .map(RuntimeInstance::getSoftware)
                .filter(sw -> sw.getId().equals(softwareId))
                .findAny();
    }

    public Collection<Software> lookupSoftwareByName(String softwareName) {
        // Returns null rather than an empty collection when no software registry is set.
        return (Collection<Software>) Optional
                .ofNullable(getSoftwareRegistry())
                .map(sr -> sr.findSoftwareByName(softwareName))
                .orElse(null);
    }

    public Collection<String> getNews() {
        try {
            // The news file is the config base path plus ".news.txt"; a missing or unreadable
            // file, or a failure resolving the config base, gives an empty list.
            return Files.readAllLines(new File(getConfigFileBase().getPath() + ".news.txt").toPath());
        } catch (IOException ex) {
            return Collections.EMPTY_LIST;
        }
    }

    @Override
    public Collection<Software> getSoftware() {
        // Software shared by several runtime instances appears once, since distinct compares with
        // equals.
        return getRuntimeInstances().stream().map(ri -> ri.getSoftware()).distinct().collect(Collectors.toList());
    }

    @Override
    public Collection<RuntimeInstance> getRuntimeInstances() {
        // The unmodifiable view is backed by the map, so later additions show up in a collection
        // obtained earlier.
        return Collections.unmodifiableCollection(runtimeInstances.values());
    }

    @Override
    public RuntimeInstanceServerImpl lookupRuntimeInstance(String runtimeInstanceId) {
        return runtimeInstances.get(runtimeInstanceId);
    }
    
    @Override
    public RuntimeInstance getRuntimeInstance(String runtimeInstanceId) {
        return lookupRuntimeInstance(runtimeInstanceId);
    }

    public Collection<RuntimeInstance> findRuntimeInstancesFor(Software sw) {
        // An instance matches if its software is the same object, has the same id or has the same
        // name; for example, software with a different id but an equal name still matches.
        return runtimeInstances.values().stream()
                .filter(ri -> ri.getSoftware() == sw || ri.getSoftware().getId().equals(sw.getId()) || ri.getSoftware().getName().equals(sw.getName()))
                .collect(Collectors.toSet());
    }

    @Override
    public Collection<Job> getJobs() {
        return (Collection<Job>) Collections.<Job>unmodifiableCollection(jobs.values());
    }

    public Collection<Job> getCurrentJobs() {
        // Returns the same backed view as getJobs, covering every stored job.
        return (Collection<Job>) Collections.<Job>unmodifiableCollection(jobs.values());
    }

    public String getJobStatus(String jobId) {
        return Optional.ofNullable(getJob(jobId)).map(Job::getStatus).orElse(null);
    }

    public Job getJob(Job job) {
        // Lookup uses only the argument's id, so the stored instance is returned, or null when the
        // id is unknown.
        return jobs.get(job.getId());
    }
    
    @Override
    public Job getJob(String jobId) {
        return jobs.get(jobId);
    }

    @Override
    public Job addJob(Software software, Map<String, String> args, URI workingDir, Map<String, String> env, Duration executionTimeout, Map<String, String> inputs) {
        // pick the matching runtime instance with the fewest enqueued jobs
        Collection<RuntimeInstance> ris = findRuntimeInstancesFor(software);
        // Sorts ascending by enqueued-job count and keeps the first, e.g. counts 3 and 1 choose
        // the instance with 1; ties fall to the set's iteration order.
        Optional<RuntimeInstanceServerImpl> targetRI = ris.stream()
                .map(RuntimeInstanceServerImpl.class::cast)
                .sorted(Comparator.comparing(RuntimeInstanceServerImpl::getEnqueuedJobsTotal))
                .findFirst();
        if (targetRI.isPresent()) {
            RuntimeInstanceServerImpl ri = targetRI.get();
            JobServerImpl newJob = ri.create("FIXME: humpty dumpty", args, workingDir, env, executionTimeout, inputs);
            return newJob;
        } else {
            // Reached when no runtime instance matches the software by identity, id or name.
            throw new IllegalArgumentException("no runtime instance available for " + software.getId() + ": " + software.getName());
        }
    }

    @Override
    public Job startJob(Job job) {
        // The job must already be stored under its id; otherwise getJob returns null and the call
        // on jobImpl fails with NullPointerException.
        JobServerImpl jobImpl = (JobServerImpl) getJob(job);
        jobImpl.start();
        return jobImpl;
    }

    public Job pauseJob(Job job) {
        JobServerImpl jobImpl = (JobServerImpl) getJob(job);
        jobImpl.pause();
        return jobImpl;
    }

    public Job cancelJob(Job job) {
        JobServerImpl jobImpl = (JobServerImpl) getJob(job);
        jobImpl.cancel();
        return jobImpl;
    }

    void registerJob(JobServerImpl newJob) {
        this.jobs.put(newJob.getId(), newJob);
    }

    void unregisterJob(JobServerImpl newJob) {
        // The two-argument remove deletes the entry only if the id still maps to an object equal
        // to this job, so a different job stored under the same id is left in place.
        this.jobs.remove(newJob.getId(), newJob);
    }

    File getConfigFileBase() throws IOException {
        // The base is the service's config directory joined with its config name; getNews appends
        // a suffix to this path.
        return new File(service.getConfigDir(), service.getConfigName());
    }

}
