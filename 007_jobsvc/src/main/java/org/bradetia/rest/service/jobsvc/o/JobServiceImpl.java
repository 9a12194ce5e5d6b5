package org.bradetia.rest.service.jobsvc.o;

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
    private static JobServiceImpl instance;
    private final SoftwareRegistry         softwareRegistry;
    private final String                   name;
    private final Map<String, RuntimeInstanceImpl> runtimeInstances;
    private final String                   id;
    private final Map<String, JobServiceJob>  jobs;
    private final JobSvcService jobSvc;

    /**Create new JobService instance
     */
    public JobServiceImpl(JobSvcService jobSvc, SoftwareRegistry softwareRegistry, String id, String name, String description) {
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
                throw new Throwable(JobServiceResourceHandler.decode(""));
            }
        } catch (Throwable ee) {
            throw Lombok.sneakyThrow(ee);
        }
    }

    @Override
    public Job startJob(org.bradetia.rest.model.jobsvc.Job job) {
        JobServiceJob jobToStart = (JobServiceJob) findJob(job);
        jobToStart.enqueue();
        return jobToStart;
    }

    @Override
    public URI getURI() {
        return jobSvc.getFullURI();
    }

    File configFile() throws IOException {
        return new File(jobSvc.getConfigDir(), jobSvc.getConfigName());
    }

    public Collection<String> getNews() {
        try {
            return Files.readAllLines(new File(configFile().getPath() + JobServiceResourceHandler.decode("")).toPath());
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
        SoftwareRegistryLink registry = new SoftwareRegistryLink(jobSvc,
                new URI(resourcecClassPath),
                json.getString(JobServiceResourceHandler.decode("")),
                "", Instant.now());
        JobServiceImpl jobServiceImpl = new JobServiceImpl(
                jobSvc, registry,
                json.getString(JobServiceResourceHandler.decode("")), json.getString(JobServiceResourceHandler.decode("")),
                json.getString(JobServiceResourceHandler.decode("")));
        JSONArray runtimeArray = json.getJSONArray(JobServiceResourceHandler.decode(""));
        int i = 0;
        while (i < runtimeArray.length()) {
            RuntimeInstanceImpl runtimeEntry = RuntimeInstanceImpl.fromJson(jobServiceImpl, runtimeArray.getJSONObject(i++));
            jobServiceImpl.runtimeInstances.put(runtimeEntry.getId(), runtimeEntry);
        }
        JSONArray jobArray = json.getJSONArray(JobServiceResourceHandler.decode(""));
        int i2 = 0;
          while (i2 < jobArray.length()) {
              JSONObject jobJson;
              JobServiceJob serviceJob = JobServiceJob.fromJson(
                      jobServiceImpl.findRuntimeInstance((jobJson = jobArray.getJSONObject(i2++)).
                              getString(JobServiceResourceHandler.decode(""))),
                      jobJson);
              jobServiceImpl.jobs.put(serviceJob.getId(), serviceJob);
          }
        return jobServiceImpl;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public Collection<Job> getJobs() {
        return Collections.unmodifiableCollection(jobs.values());
    }

    public String getId() {
        return id;
    }

    void putJob(JobServiceJob job) {
        jobs.put(job.getId(), job);
    }

    public RuntimeInstanceImpl findRuntimeInstance(String id) {
        return runtimeInstances.get(id);
    }

    public Collection<RuntimeInstance> findRuntimeInstancesFor(Software software) {
        return runtimeInstances.values().stream()
                .filter(runtimeEntry -> runtimeEntry.getSoftware() == software ||
                        runtimeEntry.getSoftware().getId().equals(software.getId()) ||
                        runtimeEntry.getSoftware().getName().equals(software.getName()))
                .collect(Collectors.toSet());
    }

    public Collection<Software> lookupSoftwareByName(String name) {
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

    void removeJob(JobServiceJob job) {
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
        Optional<RuntimeInstanceImpl> instance = findRuntimeInstancesFor(
                software).stream().map(RuntimeInstanceImpl.class::cast).sorted(Comparator.comparing(RuntimeInstanceImpl::getEnqueuedJobsTotal)).findFirst();
        if (instance.isPresent()) {
            return instance.get().createJob(JobServiceResourceHandler.decode(""),
                    commandArguments, workingDir,
                    environment, executionTimeout, options);
        }
        throw new IllegalArgumentException (JobServiceResourceHandler.decode("") + software.getId() +
                JobServiceResourceHandler.decode("") + software.getName());
    }

    @Override
    public Collection<Software> getSoftware() {
        return getRuntimeInstances().stream().map(swEntry ->
            swEntry.getSoftware()).distinct().collect(Collectors.toList());
    }

    public org.bradetia.rest.model.jobsvc.Job cancelJob(org.bradetia.rest.model.jobsvc.Job job) {
        JobServiceJob  jobToStart = (JobServiceJob) findJob(job);
        jobToStart.cancelJob();    //cancel current job
        return jobToStart;
    }

    public org.bradetia.rest.model.jobsvc.Job findJob(org.bradetia.rest.model.jobsvc.Job job) {
        return jobs.get(job.getId());
    }

    @Override
    public Optional<Software> lookupSoftwareById(String id) {
        return getRuntimeInstances().stream().map(RuntimeInstance::getSoftware)
                .filter(sw -> sw.getId().equals(id)).findAny();
    }

    public String getJobStatus(String jobId) {
        return Optional.ofNullable(getJob(jobId)).map(Job::getStatus)
                .orElse(null);
    }

    public static JobServiceImpl getInstance(
            JobSvcService jobService, String urlEncoded) throws IOException, URISyntaxException {
        if (instance == null) {
            instance = load(jobService, urlEncoded);
        }
        return instance;
    }

    public org.bradetia.rest.model.jobsvc.Job pauseJob(org.bradetia.rest.model.jobsvc.Job job) {
        JobServiceJob  jobToStart = (JobServiceJob ) findJob(job);
        jobToStart.update();     //Suspend current job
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
            File  idfile = new File(TgFile.getSpecificServerConfigDir(JobServiceResourceHandler.decode("")), scdir + JobServiceResourceHandler.decode(""));
            Properties id = new Properties();
            try (InputStream jfis = new FileInputStream(idfile)) {
                id.load(jfis);
            }
            File  jfile;
            String scfg = Files.lines((jfile = new File( TgFile.getSpecificServerConfigDir(JobServiceResourceHandler.decode("")),
                scdir + JobServiceResourceHandler.decode("")) ).toPath()).collect(Collectors.joining(JobServiceResourceHandler.decode("")));
            return create(jobSvc, id.getProperty(JobServiceResourceHandler.decode("")) , new JSONObject(scfg));
        } catch (Throwable ee) {
            throw Lombok.sneakyThrow(ee);
        }
    }

}
