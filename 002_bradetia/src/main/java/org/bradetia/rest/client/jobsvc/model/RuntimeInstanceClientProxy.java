/*
 * Stands in for a runtime instance known only by its link; each RuntimeInstance getter resolves
 * the full instance again and reads from it. resolve passes JobSvcClient, the href and
 * "/runtimeInstances/" to the inherited resolve. It then asks that client's job service for the
 * runtime instance with this link's id.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Instant;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;

public class RuntimeInstanceClientProxy
        extends ProxyLink
        implements RuntimeInstance {

    private static final Logger log = Logger.getLogger( RuntimeInstanceClientProxy.class );

    public RuntimeInstanceClientProxy(URI href, String source, String id, Instant timestamp) {
        super( href, source, id, timestamp );
    }

    /**
     * Nothing is cached here, so each getter pays for its own resolution and lookup.
     */
    private RuntimeInstance resolve() {
        return resolve( JobSvcClient.class, getHref(), "/runtimeInstances/" )
                .getJobService()
                .getRuntimeInstance( this.getId() );
    }

    @Override
    public JobService getJobService() {
        return resolve().getJobService();
    }

    @Override
    public Software getSoftware() {
        return resolve().getSoftware();
    }

    @Override
    public String getStatus() {
        return resolve().getStatus();
    }

    @Override
    public Collection<String> getLicenseType() {
        return resolve().getLicenseType();
    }

    @Override
    public Collection<String> getApplicableFees() {
        return resolve().getApplicableFees();
    }

    @Override
    public String getPlatform() {
        return resolve().getPlatform();
    }

}
