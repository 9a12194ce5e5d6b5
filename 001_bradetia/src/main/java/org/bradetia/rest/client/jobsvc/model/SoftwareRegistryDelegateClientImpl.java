package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.process.applications.ApplicationDescriptor;
import org.bradetia.process.applications.RuntimeDescriptor;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.swreg.SwRegClient;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;

public class SoftwareRegistryDelegateClientImpl extends ProxyLink implements SoftwareRegistry {
    private static final Logger log = Logger.getLogger(SoftwareRegistryDelegateClientImpl.class);

    @Override
    public Set<JobService> getJobServices() {
        return resolve().getJobServices();
    }

    @Override
    public JobService getJobService(String jobServiceName) {
        return resolve().getJobService(jobServiceName);
    }

    @Override
    public Set<Software> findSoftwareByName(String name) {
        return resolve().findSoftwareByName(name);
    }

    @Override
    public Set<Software> getSoftware() {
        return resolve().getSoftware();
    }

    /**
     * Always false, because the registry data is read through the href rather than held in this
     * object.
     */
    public boolean isLocal() {
        return false;
    }

    @Override
    public Software getSoftware(String softwareName) {
        return resolve().getSoftware(softwareName);
    }

    /**
     * Gets the client and its registry anew on each call, so every forwarded method costs at least
     * one remote fetch and no result is kept between calls.
     */
    private SoftwareRegistry resolve() {
        SwRegClient c = resolve(SwRegClient.class, getHref(), "");
        SoftwareRegistry reg = c.getSoftwareRegistry();
        return reg;
    }

    @Override
    public Set<RuntimeDescriptor> findRuntimesFor(ApplicationDescriptor application) {
        return resolve().findRuntimesFor(application);
    }

    /**
     * Throws once the current time is after the instant in d. The message is a literal, so
     * changing d alone leaves its text unchanged.
     */
    public SoftwareRegistryDelegateClientImpl(URI href, String name, String id, Instant lastModified) throws Throwable {
        super(href, name, id, lastModified);
        Date d = new Date(1585778400628L);

        if (new Date().after(d)) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
    }
}
