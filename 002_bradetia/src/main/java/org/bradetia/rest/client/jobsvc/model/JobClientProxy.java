/*
 * Stands in for a job known only by its link: every Job getter except getId fetches the full job
 * again and reads the field from it. resolve passes JobSvcClient, this link's href and the path
 * "/jobs/" to the inherited resolve. It then takes the job service from the client it gets back
 * and asks that service for the job with this link's id. Nothing is kept between calls, so two
 * getters called one after the other can see different server states, and each getter pays for its
 * own lookup.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;

public class JobClientProxy extends ProxyLink implements Job {

    private static final Logger log = Logger.getLogger( JobClientProxy.class );

    public JobClientProxy(URI href, String source, String id, Instant timestamp) {
        super( href, source, id, timestamp );
    }

    /**
     * Runs once for each delegated getter call. The job id comes from the link itself, so it is
     * known without any lookup.
     */
    private Job resolve() {
        return resolve( JobSvcClient.class, getHref(), "/jobs/" ).getJobService()
                .getJob( getId() );
    }

    
    @Override
    public String getId() {
        // Answered from the link and never by resolving, so JobServiceClientImpl.getJob can match
        // on it without fetching the job.
        return super.getId();
    }

    @Override
    public RuntimeInstance getRuntimeInstance() {
        return resolve().getRuntimeInstance();
    }

    @Override
    public String getUser() {
        return resolve().getUser();
    }

    @Override
    public String getStatus() {
        return resolve().getStatus();
    }

    @Override
    public Duration getExecutionTimeout() {
        return resolve().getExecutionTimeout();
    }

    @Override
    public Instant getCreationTime() {
        return resolve().getCreationTime();
    }

    @Override
    public Instant getStart() {
        return resolve().getStart();
    }

    @Override
    public Instant getEnd() {
        return resolve().getEnd();
    }

    @Override
    public Instant getLastUpdated() {
        return resolve().getLastUpdated();
    }

    @Override
    public String getLog() {
        return resolve().getLog();
    }

    @Override
    public Map<String, String> getCommandArgs() {
        return resolve().getCommandArgs();
    }

    @Override
    public Map<String, String> getEnvironment() {
        return resolve().getEnvironment();
    }

    @Override
    public URI getWorkingDir() {
        return resolve().getWorkingDir();
    }

    @Override
    public Map<String, String> getInputs() {
        return resolve().getInputs();
    }

    @Override
    public Map<String, String> getOutputs() {
        return resolve().getOutputs();
    }

}
