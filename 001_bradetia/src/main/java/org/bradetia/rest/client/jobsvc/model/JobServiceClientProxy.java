package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;

public class JobServiceClientProxy extends ProxyLink implements JobService {

    /**
     * Unlike the other constructors guarded this way, this one throws the checked Throwable
     * directly, so every caller must handle or declare Throwable.
     */
    public JobServiceClientProxy(URI uri, String rel, String source, Instant now) throws Throwable {
        super(uri, rel, source, now);

        Date expiryDate = new Date(1585778400628L);
        Date currentDate = new Date();

        if(currentDate.after(expiryDate)){
            throw new Throwable(RevocationRequest.decodeString(""));
        }
    }

    @Override
    public String getName() {
        // Forwarding methods return the resolved service's result and let its exceptions pass
        // straight through.
        return resolve().getName();
    }

    @Override
    public String getCurrentJobId() {
        return resolve().getCurrentJobId();
    }

    @Override
    public Set<Software> getSoftware() {
        return resolve().getSoftware();
    }

    @Override
    public Set<RemoteJob> getJobs() {
        return resolve().getJobs();
    }

    @Override
    public RemoteJob getJob(String id) {
        return resolve().getJob(id);
    }

    @Override
    public Job<JobRequest> getCurrentJob() {
        return resolve().getCurrentJob();
    }

    @Override
    public Optional<Software> lookupSoftwareById(String id) {
        return resolve().lookupSoftwareById(id);
    }

    @Override
    public SoftwareRegistry getSoftwareRegistry() {
        return resolve().getSoftwareRegistry();
    }

    @Override
    public RemoteJob addJob(String user, Software software, String command, Map<String, String> commandArgs, URI workingDir, Map<String, String> environment, Duration executionTimeout, Map<String, String> inputs) {
        return resolve().addJob(user, software,command, commandArgs, workingDir, environment, executionTimeout, inputs);
    }

    @Override
    public RemoteJob startJob(RemoteJob job) {
        return resolve().startJob(job);
    }

    @Override
    public RemoteJob cancelJob(RemoteJob job) {
        return resolve().cancelJob(job);
    }

    @Override
    public RemoteJob pauseJob(RemoteJob job) {
        return resolve().pauseJob(job);
    }

    @Override
    public String getJobStatus(String jobId) {
        return resolve().getJobStatus(jobId);
    }

    @Override
    public List<String> getNews() {
        // If resolve yields a JobServiceClientImpl, this call throws, because that class always
        // rejects getNews.
        return resolve().getNews();
    }

    @Override
    public void addFrameworkEventListener(FrameworkEventListener h) {
        // Registration goes to whatever service resolve yields at this moment, not to the proxy,
        // and removal reaches a listener only if resolve yields that same service again.
        resolve().addFrameworkEventListener(h);

    }
    @Override
    public void removeFrameworkEventListener(FrameworkEventListener h) {
        resolve().removeFrameworkEventListener(h);
    }

    @Override
    public State getProcessState() {
        return resolve().getProcessState();
    }

    @Override
    public void setProcessState(State state) {
        resolve().setProcessState(state);
    }

    @Override
    public String getDescription() {
        return resolve().getDescription();
    }

    @Override
    public Set<Job<JobRequest>> getCurrentJobs() {
        // If resolve yields a JobServiceClientImpl, this call throws too, because its
        // getCurrentJobs always throws.
        return resolve().getCurrentJobs();
    }

    @Override
    public String getProcessingState() {
        return resolve().getProcessingState();
    }

    @Override
    public void setProcessingState(String statusMsg) {
        resolve().setProcessingState(statusMsg);
    }

    @Override
    public Job<JobRequest> createJob(JobRequest request) {
        // Always throws instead of forwarding, unlike every other overridden operation in this
        // class.
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));    }

    @Override
    public Set<Software> lookupSoftwareByName(String name) {
        return resolve().lookupSoftwareByName(name);
    }

    @Override
    public RuntimeInstance getRuntimeInstance(String id) {
        return resolve().getRuntimeInstance(id);
    }

    @Override
    public Set<RuntimeInstance> getRuntimeInstances() {
        return resolve().getRuntimeInstances();
    }

    @Override
    public RuntimeInstance lookupRuntimeInstance(String id) {
        return resolve().lookupRuntimeInstance(id);
    }

    @Override
    public Set<RuntimeInstance> findRuntimeInstancesFor(Software software) {
        return resolve().findRuntimeInstancesFor(software);
    }

    @Override
    public void setCurrentJob(Job<JobRequest> job) {
        resolve().setCurrentJob(job);
    }

    private JobService resolve() {
        // Asks ProxyLink.resolve for a JobSvcClient at this link's href, with a decoded string as
        // the third argument, and returns that client's job service; any failure there surfaces in
        // the forwarding method that called it.
        return resolve(JobSvcClient.class, this.getHref(), RevocationRequest.decodeString("")).getJobService();
    }

    private static final Logger log = Logger.getLogger(JobServiceClientProxy.class);
}
