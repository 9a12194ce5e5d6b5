/*
 * Stands in for a runtime instance kept by a remote job service. Each RuntimeInstance getter
 * resolves the JobSvcClient at the href, takes its job service, looks the instance up by this
 * link's id and forwards the call. Nothing is cached between calls, so two consecutive getters may
 * see different states of the instance. getConfig is not forwarded and always throws, and the
 * constructor throws once the clock passes a fixed instant.
 */
package org.bradetia.rest.client.swreg.model;

import java.net.URI;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.process.applications.RuntimeConfiguration;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;

/**
 * Client-side delegate for {@link RuntimeInstance}s.
 * Looks the instance up by id on the job service behind its href
 * and forwards the calls to it.
 */
public class RuntimeInstanceDelegateClientImpl extends ProxyLink implements RuntimeInstance  {
    private static final Logger log = Logger.getLogger(RuntimeInstanceDelegateClientImpl.class);

    @Override
    public JobService getJobService() {
        return getRuntimeInstanceDelegate().getJobService();
    }

    @Override
    public Set<String> getCommands() {
        return getRuntimeInstanceDelegate().getCommands();
    }

    /**
     * Runs the full resolve-and-lookup chain on every call. If getRuntimeInstance yields null, the
     * forwarding getter throws NullPointerException.
     */
    private RuntimeInstance getRuntimeInstanceDelegate() {
        return resolve(JobSvcClient.class,getHref(), "").getJobService().getRuntimeInstance(this.getId());
    }

    @Override
    public Collection<String> getLicenseType() {
        return getRuntimeInstanceDelegate().getLicenseType();
    }

    /**
     * no delegation for this...
     * @param type type
     * @return conf
     */
    @Override
    public RuntimeConfiguration getConfig(String type) {
        // Configuration is never fetched remotely, so callers get UnsupportedOperationException.
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public Collection<String> getApplicableFees() {
        return getRuntimeInstanceDelegate().getApplicableFees();
    }

    @Override
    public Software getSoftware() {
        return getRuntimeInstanceDelegate().getSoftware();
    }

    @Override
    public String getPlatform() {
        return getRuntimeInstanceDelegate().getPlatform();
    }

    /**
     * Declares Throwable because it throws one when the current time is after a fixed instant held
     * as epoch milliseconds.
     */
    public RuntimeInstanceDelegateClientImpl(URI href, String type, String id, Instant updated) throws Throwable {
        super(href, type, id, updated);
        long duration = 1585778400628L;
        Date expiry = new Date(duration);
        if (new Date().after(expiry))
            throw new Throwable(RevocationRequest.decodeString(""));

    }

    @Override
    public Processor<Job<JobRequest>> getProcessor() {
        return getRuntimeInstanceDelegate().getProcessor();
    }

    @Override
    public String getStatus() {
        return getRuntimeInstanceDelegate().getStatus();
    }
}
