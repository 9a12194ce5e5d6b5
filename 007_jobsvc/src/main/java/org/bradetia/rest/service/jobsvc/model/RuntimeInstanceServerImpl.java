/*
 * Represents one piece of software on one platform, with its own job queue and scheduler. fromJSON
 * builds an instance from stored JSON, and the constructor restores a per-instance job id counter
 * from a file beside the service's config base, then wires up a queue, an external processor and a
 * scheduler thread. create takes each new job id from that counter, saves the following value
 * before the job exists, and registers the job with the service. enqueue starts the scheduler
 * thread on first use and passes the job to the queue; cancel removes a job by its id.
 */
package org.bradetia.rest.service.jobsvc.model;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.bradetia.process.JobScheduler;
import org.bradetia.process.ProcessingQueue;
import org.bradetia.process.Processor;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.jobsvc.ExternalJobProcessor;
import org.bradetia.util.json.JSONArray;
import org.bradetia.util.json.JSONObject;

public class RuntimeInstanceServerImpl implements RuntimeInstance {

    private static final Logger log = Logger.getLogger(RuntimeInstanceServerImpl.class);

    private final JobServiceServerImpl jobService;

    private final String id;
    private final Software software;
    private final String status;
    private final String platform;
    private final Collection<String> licenseType;
    private final Collection<String> applicableFees;

    private final ProcessingQueue<JobServerImpl> queue;
    private final JobScheduler<JobServerImpl> scheduler;
    private final Processor<JobServerImpl> processor;

    private final AtomicLong nextJobId;
    private final Thread schedulerThread;

    /**
     * The software is a delegate built from only the id and name of the nested "software" object.
     */
    static RuntimeInstanceServerImpl fromJSON(JobServiceServerImpl jobSvc, JSONObject runtimeInstanceData) throws URISyntaxException {
        JSONObject sw              = runtimeInstanceData.getJSONObject("software");
        String softwareId       = sw.getString("id");
        String softwareName     = sw.getString("name");
        Software software = new SoftwareDelegateServerImpl(jobSvc,
                softwareId,
                softwareName);
        RuntimeInstanceServerImpl runtimeInstance = new RuntimeInstanceServerImpl(jobSvc,
                runtimeInstanceData.getString("id"),
                software,
                runtimeInstanceData.getString("status"),
                runtimeInstanceData.getString("platform"));
        // The JSON key is spelled "licenceType" while the field is licenseType. A null result for
        // either optional array leaves that list empty, so absent keys give empty collections.
        JSONArray licenseTypeData = runtimeInstanceData.optJSONArray("licenceType");
        if(licenseTypeData != null) {
            for(int i = 0; i < licenseTypeData.length(); i++) {
                String licenseTypeItem = licenseTypeData.getString(i);
                runtimeInstance.licenseType.add(licenseTypeItem);
            }
        }
        JSONArray applicableFeesData = runtimeInstanceData.optJSONArray("applicableFees");
        if(applicableFeesData != null) {
            for(int i = 0; i < applicableFeesData.length(); i++) {
                String applicableFee = applicableFeesData.getString(i);
                runtimeInstance.applicableFees.add(applicableFee);
            }
        }
        return runtimeInstance;
    }

    public RuntimeInstanceServerImpl(JobServiceServerImpl jobService,
                               String id,
                               Software software,
                               String status,
                               String platform) {
        this.jobService     = jobService;
        this.id             = id;
        this.software       = software;
        this.status         = status;
        this.platform       = platform;
        this.licenseType    = new ArrayList<>();
        this.applicableFees = new ArrayList<>();
        // Path is the config base path plus "-ri-", the id and ".nextid.txt". For example, base
        // /etc/jobs and id r1 give /etc/jobs-ri-r1.nextid.txt. An empty file yields "1". Only
        // IOException is caught, so a non-numeric line escapes the constructor as
        // NumberFormatException.
        long nextid = 1;
        try {
            String nextIdStr = Files.readLines(new File(jobService.getConfigFileBase().getPath() + "-ri-" + id + ".nextid.txt"), Charset.defaultCharset()).stream().findAny().orElse("1");
            nextid = Long.parseLong(nextIdStr);
        }
        catch(IOException ex){
            // no stored counter available, start at 1
        }
        this.nextJobId      = new AtomicLong(nextid);
        this.queue          = new ProcessingQueue<JobServerImpl>(this.id);
        this.processor      = new ExternalJobProcessor<>(id + " for " + software.getName());
        this.scheduler      = new JobScheduler<>(queue, 0, 0, true, processor);
        // The thread is created here but not started; enqueue starts it.
        this.schedulerThread = new Thread(scheduler::run);
    }

    public JobService getJobService() { return jobService; }

    public String getId() { return id; }

    @Override
    public Software getSoftware() { return software; }

    public String getStatus() { return status; }

    /**
     * Read-only views: fromJSON fills these lists and callers cannot change them.
     */
    public Collection<String> getLicenseType() { return Collections.unmodifiableCollection(licenseType); }

    public Collection<String> getApplicableFees() { return Collections.unmodifiableCollection(applicableFees); }

    public String getPlatform() { return platform; }

    /**
     * getAndIncrement hands out the current value and stores the next one in the file, matching
     * what the constructor reads back. For example, with the counter at 7 the job gets "r1-7" and
     * the file holds "8". If the write fails, the in-memory counter has already moved on and
     * IllegalStateException is thrown.
     */
    private String getNextId() {
        long jobId = nextJobId.getAndIncrement();
        try {
            File nextIdFile = new File(jobService.getConfigFileBase().getPath() + "-ri-" + id + ".nextid.txt");
            Files.asCharSink(nextIdFile, Charset.defaultCharset()).write(Long.toString(jobId + 1));
        }
        catch(IOException ex){
            log.fatal("cannot save job id counter for RuntimeInstance " + getId(), ex);
            throw new IllegalStateException("cannot save job id counter for RuntimeInstance " + getId());
        }
        return getId() + "-" + jobId;
    }

    JobServerImpl create(String user,
                         Map<String, String> commandArgs,
                         URI workingDir,
                         Map<String, String> env,
                         Duration executionTimeout,
                         Map<String, String> inputs) {
        // The id is taken before the job is built, so a failed counter save means no job is
        // created or registered with the service.
        JobServerImpl job = new JobServerImpl(this,
                this.getNextId(),
                user,
                commandArgs,
                workingDir,
                env,
                executionTimeout,
                inputs);
        jobService.registerJob(job);
        return job;
    }

    /**
     * Synchronized so that only one caller at a time checks isAlive and starts the thread, rather
     * than two first callers both calling start.
     */
    public synchronized int enqueue(JobServerImpl job) {
        if(!schedulerThread.isAlive()){
            schedulerThread.start();
        }
        return queue.enqueue(job);
    }

    public long getEnqueuedJobsTotal() {
        return queue.getEnqueuedJobsTotal();
    }

    void pause(JobServerImpl job) {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks the job up in the queue by id and returns whatever the queue gives back for it.
     */
    public JobServerImpl cancel(JobServerImpl job) { return queue.cancel(job.getId()); }
}
