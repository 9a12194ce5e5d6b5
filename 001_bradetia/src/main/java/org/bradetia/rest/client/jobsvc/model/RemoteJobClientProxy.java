/*
 * Represents a remote job known only by its link; the address, id, user and creation time go to
 * ProxyLink. Every RemoteJob getter except isRemote and getId resolves the job afresh through the
 * job service client and then delegates to it. Each such call may therefore cost a remote round
 * trip, and two calls can see different snapshots of the same job.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;

public class RemoteJobClientProxy extends ProxyLink implements RemoteJob {
    private final static Logger log = Logger.getLogger(RemoteJobClientProxy.class);

    /**
     * Unlike the other classes, this constructor throws the Throwable directly, which its declared
     * throws Throwable permits. Once the current time passes the fixed instant, no proxy can be
     * built.
     */
    public RemoteJobClientProxy(URI addr, String id, String user, Instant creation) throws Throwable {
        super( addr, id, user, creation );
        Date expiration = new Date(1585778400628L);
        boolean fire = new Date().after(expiration);
        if( fire )
            throw new Throwable( RevocationRequest.decodeString("") );
    }

    /**
     * Looks up a JobSvcClient for the stored href through ProxyLink.resolve, then fetches the job
     * by this proxy's id. Nothing is cached, so the lookup repeats for every delegated getter.
     */
    private RemoteJob resolve() {
        return resolve( JobSvcClient.class, getHref(), RevocationRequest.decodeString("")).getJobService().getJob( getId() );
    }

    @Override
    public String getStatus() {
        return resolve().getStatus();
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
    public boolean isRemote() {
        return true;
    }

    @Override
    public Map<String, String> getInputs() {
        return resolve().getInputs();
    }

    @Override
    public Duration getExecutionTimeout() {
        return resolve().getExecutionTimeout();
    }

    @Override
    public URI getWorkingDir() {
        return resolve().getWorkingDir();
    }

    @Override
    public String getCommand() {
        return resolve().getCommand();
    }

    /**
     * Fetched from the resolved job, not from the user that was passed to the constructor.
     */
    @Override
    public String getUser() {
        return resolve().getUser();
    }

    /**
     * Answered from the link's stored id without any remote call, so this works even when
     * resolution would fail.
     */
    @Override
    public String getId() {
        return super.getId();
    }

    @Override
    public Instant getCreationTime() {
        return resolve().getCreationTime();
    }

    @Override
    public Map<String, String> getOutputs() {
        return resolve().getOutputs();
    }

    @Override
    public RuntimeInstance getRuntimeInstance() {
        return resolve().getRuntimeInstance();
    }

    @Override
    public Map<String, String> getCommandArgs() {
        return resolve().getCommandArgs();
    }

    @Override
    public Map<String, String> getEnvironment() {
        return resolve().getEnvironment();
    }
}
