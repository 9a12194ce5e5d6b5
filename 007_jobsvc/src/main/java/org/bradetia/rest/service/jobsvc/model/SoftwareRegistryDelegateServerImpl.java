/*
 * Proxies a remote software registry, keeping only the link data given at construction. On every
 * query it resolves the href through a SwRegClient obtained with the job service and forwards the
 * call to the registry that client returns. No resolved registry is cached here, so each call
 * repeats the resolution.
 */
package org.bradetia.rest.service.jobsvc.model;

import java.net.URI;
import java.time.Instant;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.swreg.SwRegClient;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.rest.service.jobsvc.JobSvcService;

public class SoftwareRegistryDelegateServerImpl extends ProxyLink implements SoftwareRegistry {
    private static final Logger log = Logger.getLogger(SoftwareRegistryDelegateServerImpl.class);

    private final JobSvcService service;

    public SoftwareRegistryDelegateServerImpl(JobSvcService service, URI href, String source, String id, Instant timestamp) {
        super(href, source, id, timestamp);
        this.service = service;
    }

    /**
     * The id is the href rendered as a string rather than a separately stored identifier.
     */
    @Override
    public String getId() { return getHref().toString(); }

    /**
     * Resolves the href to a SwRegClient with the help of the job service and returns that
     * client's registry; each query method below calls this anew.
     */
    private SoftwareRegistry resolve() {
        return this.<SwRegClient>resolve(SwRegClient.class, getHref(), "", service).getSoftwareRegistry();
    }

    @Override
    public Collection<JobService> getJobServices() { return resolve().getJobServices(); }

    @Override
    public JobService getJobService(String id) { return resolve().getJobService(id); }

    @Override
    public Collection<Software> getSoftware() { return resolve().getSoftware(); }

    @Override
    public Software getSoftware(String id) { return resolve().getSoftware(id); }

    @Override
    public Collection<Software> findSoftwareByName(String name) { return resolve().findSoftwareByName(name); }
}
