/*
 * Stands in for a remote job service identified by an href. Nearly every JobService call is
 * forwarded to a JobServiceClientImpl. That client is obtained through the JobSvcClient at the
 * href the first time any forwarded method runs, and is then kept for the life of the object.
 * Update bookkeeping (touch, isUpToDate, lastUpdated) goes to a private ObjectUpdateMonitor and
 * never involves the resolved client. createJob is not forwarded and always throws, and the
 * constructor throws once the system clock passes a fixed instant.
 */
package org.bradetia.rest.client.swreg.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.client.jobsvc.model.JobServiceClientImpl;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.cache.ObjectUpdateMonitor;
import org.bradetia.util.cache.Updatable;

/**
 * Client-side delegate for {@link JobService}s.
 * Resolves the job service behind its href on first use and
 * forwards the calls to it.
 *
 * @see JobServiceClientImpl
 */
public class JobServiceDelegateClientImpl extends ProxyLink implements JobService, Updatable {
    private static final Logger log = Logger.getLogger(JobServiceDelegateClientImpl.class);
    /**
     * Resolved delegate. It is null until the first forwarded call and is reused afterwards, so
     * neither touch() nor a later call triggers a second lookup.
     */
    private JobServiceClientImpl client;
    /**
     * Tracks this proxy's own update state, separately from any state of the resolved service.
     */
    private final ObjectUpdateMonitor monitor = new ObjectUpdateMonitor();

    /**
     * Like every forwarding method here, the first such call on an object may do the remote
     * resolution; later calls go straight to the cached client.
     */
    @Override
    public RemoteJob pauseJob (RemoteJob id) {
        return getJobServiceDelegate().pauseJob(id);
    }

    @Override
    public Set<Software> lookupSoftwareByName(String name) {
        return getJobServiceDelegate().lookupSoftwareByName(name);
    }

    @Override
    public String getDescription() {
        return getJobServiceDelegate().getDescription();
    }

    /**
     * Answers from the local monitor, so no resolution of the href is needed.
     */
    public Instant lastUpdated() {
        return monitor.lastUpdated();
    }

    @Override
    public RuntimeInstance lookupRuntimeInstance(String id) {
        return getJobServiceDelegate().lookupRuntimeInstance(id);
    }

    /**
     * On the first call it asks the JobSvcClient at the href for its job service and casts it to
     * JobServiceClientImpl. A service of another type fails with ClassCastException. Later calls
     * return the cached instance.
     */
    private JobService getJobServiceDelegate() {
        if (client == null) {
            client = (JobServiceClientImpl) resolve(JobSvcClient.class,getHref(), "").getJobService();
        }
        return client;
    }

    @Override
    public Set<RuntimeInstance> findRuntimeInstancesFor(Software desc) {
        return getJobServiceDelegate().findRuntimeInstancesFor(desc);
    }

    @Override
    public RuntimeInstance getRuntimeInstance(String id) {
        return getJobServiceDelegate().getRuntimeInstance(id);
    }

    @Override
    public String getJobStatus(String id) {
        return getJobServiceDelegate().getJobStatus(id);
    }

    @Override
    public Set<Job<JobRequest>> getCurrentJobs() {
        return getJobServiceDelegate().getCurrentJobs();
    }

    @Override
    public String getName() {
        return getJobServiceDelegate().getName();
    }

    @Override
    public Set<RemoteJob> getJobs() {
        return getJobServiceDelegate().getJobs();
    }

    @Override
    public Set<Software> getSoftware() {
        return getJobServiceDelegate().getSoftware();
    }

    /**
     * Marks only the monitor; the cached client is left as it is.
     */
    public void touch() {
        monitor.touch();
    }

    @Override
    public RemoteJob startJob (RemoteJob id) {
        return getJobServiceDelegate().startJob(id);
    }

    /**
     * Job creation is not offered through this proxy, so callers get
     * UnsupportedOperationException.
     */
    @Override
    public Job<JobRequest> createJob(JobRequest job) {
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public RemoteJob getJob (String id) {
        return getJobServiceDelegate().getJob(id);
    }

    @Override
    public Optional<Software> lookupSoftwareById(String id) {
        return getJobServiceDelegate().lookupSoftwareById(id);
    }

    @Override
    public Set<RuntimeInstance> getRuntimeInstances() {
        return getJobServiceDelegate().getRuntimeInstances();
    }

    /**
     * After the ProxyLink setup, throws a Throwable once the current time is after a fixed instant
     * held as epoch milliseconds. Lombok's SneakyThrows lets it escape although the signature
     * declares nothing.
     */
    @SneakyThrows
    public JobServiceDelegateClientImpl(URI href, String type, String id, Instant updated) {
        super(href, type, id, updated);
        long duration = 1585778400628L;
        Date expiry = new Date(duration);
        if (new Date().after(expiry))
            throw new Throwable(RevocationRequest.decodeString(""));
    }

    @Override
    public RemoteJob cancelJob (RemoteJob id) {
        return getJobServiceDelegate().cancelJob(id);
    }

    @Override
    public SoftwareRegistry getSoftwareRegistry() {
        return getJobServiceDelegate().getSoftwareRegistry();
    }

    @Override
    public boolean isUpToDate() {
        return monitor.isUpToDate();
    }

    /**
     * Passes all eight arguments to the delegate unchanged and in the same order.
     */
    @Override
    public RemoteJob addJob (String name, Software softwareDescription, String fString, Map<String, String> inputs, URI workingDir, Map<String, String> outputs, Duration runtimeRequirement, Map<String, String> environmentVariables) {
        return getJobServiceDelegate().addJob(name, softwareDescription, fString, inputs, workingDir, outputs, runtimeRequirement, environmentVariables);
    }

    @Override
    public List<String> getNews() {
        return getJobServiceDelegate().getNews();
    }
}
