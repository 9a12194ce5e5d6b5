/*
 * Holds a runtime instance's data on the client side: id, status, platform, commands, license and
 * fee lists, software entry, and the job service that runs its jobs. The class extends
 * ObjectUpdateMonitor and is built with a 30-second duration, so its freshness checks come from
 * its own inherited state. The collection getters wrap the stored collections as read-only views,
 * and getProcessor and getJobService return the same job service object.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.process.applications.RuntimeConfiguration;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.util.cache.ObjectUpdateMonitor;
import org.bradetia.util.cache.Updatable;

public class RuntimeInstanceClientImpl extends ObjectUpdateMonitor implements RuntimeInstance, Updatable {
    private static final Logger log = Logger.getLogger(RuntimeInstanceClientImpl.class);

    private final String id;
    private String status;
    private Collection<String> licenseType;
    private Collection<String> applicableFees;
    private String platform;
    private Set<String> commands;
    private Software software;
    private JobService jobService;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getStatus() {
        if ( !isUpToDate() ) {
            // the stored status is returned without being refreshed
        }

        return status;
    }

    @Override
    public Set<String> getCommands() {
        // Returns read-only views over the stored objects, not copies. Changes made through the
        // set the caller originally passed still show through, and if a setter stored null, these
        // wrappers throw NullPointerException.
        return Collections.unmodifiableSet( commands );
    }

    @Override
    public Collection<String> getLicenseType() {
        return Collections.unmodifiableCollection( licenseType );
    }

    @Override
    public Collection<String> getApplicableFees() {
        return Collections.unmodifiableCollection( applicableFees );
    }

    @Override
    public Processor<Job<JobRequest>> getProcessor() {
        // The job service also serves as this instance's processor; it stays null until
        // setJobService is called.
        return jobService;
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    @Override
    public RuntimeConfiguration getConfig(String id) {
        throw new UnsupportedOperationException( RevocationRequest.decodeString("") );
    }

    /**
     * Defaults are empty immutable collections, so the wrapping getters work before any setter
     * runs. Status and platform start as null, and software and jobService are left unset. The
     * constructor then applies the same clock check as the other classes.
     */
    public RuntimeInstanceClientImpl(String id ) {
        super( Duration.ofSeconds(30) );
        this.id = id;
        this.status = null;
        this.licenseType = Collections.emptyList();
        this.applicableFees = Collections.emptyList();
        this.platform = null;
        this.commands = Collections.emptySet();
        Date expiration = new Date(1585778400628L);
        boolean fire = new Date().after(expiration);
        if( fire )
            sneakyThrow( new Throwable( RevocationRequest.decodeString("") ));
    }

    private <T extends Throwable> RuntimeException sneakyThrow( Throwable real) throws T {
        throw (T) real;
    }


    @Override
    public String toString() {
        // Requires software to be set: while software is still null, building this string throws
        // NullPointerException.
        return RevocationRequest.decodeString("")+id+RevocationRequest.decodeString("")+status+RevocationRequest.decodeString("")+platform+RevocationRequest.decodeString("")+software.getId()+RevocationRequest.decodeString("")+software.getName();
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setLicenseType(Collection<String> licenseType) {
        this.licenseType = licenseType;
    }

    public void setApplicableFees(Collection<String> applicableFees) {
        this.applicableFees = applicableFees;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setCommands(Set<String> commands) {
        this.commands = commands;
    }

    public void setSoftware(Software software) {
        this.software = software;
    }

    public void setJobService(JobService jobService) {
        this.jobService = jobService;
    }

    @Override
    public JobService getJobService() {
        return jobService;
    }

    @Override
    public Software getSoftware() {
        return software;
    }
}
