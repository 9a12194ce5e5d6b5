/*
 * Client-side runtime instance, constructed with only an id, whose other fields are filled in
 * through setters afterwards. License types and applicable fees start as empty lists and are
 * handed out as read-only views, so callers cannot change them through the getters. The
 * constructor passes a 30-second duration to AbstractClientObjectImpl.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.AbstractClientObjectImpl;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;

public class RuntimeInstanceClientImpl
        extends AbstractClientObjectImpl
        implements RuntimeInstance {

    private static final Logger log = Logger.getLogger( RuntimeInstanceClientImpl.class );

    /**
     * The only final field; every other field can change through its setter at any time.
     */
    private final String id;
    private String status;
    private Collection<String> licenseType;
    private Collection<String> applicableFees;
    private String platform;
    private JobService jobService;
    private Software software;

    public RuntimeInstanceClientImpl(String id) {
        super( Duration.ofSeconds( 30 ) );
        this.id = id;
        this.status = null;
        // Empty lists rather than null, so the getters' unmodifiable wrapping works before any
        // setter runs. Collections.EMPTY_LIST is itself immutable.
        this.licenseType = Collections.EMPTY_LIST;
        this.applicableFees = Collections.EMPTY_LIST;
        this.platform = null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public JobService getJobService() {
        return jobService;
    }

    public void setJobService(JobService jobService) {
        this.jobService = jobService;
    }

    @Override
    public Software getSoftware() {
        return software;
    }

    public void setSoftware(Software software) {
        this.software = software;
    }

    @Override
    public String getStatus() {
        if( !isUpToDate() ) {

        }
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public Collection<String> getLicenseType() {
        return Collections.unmodifiableCollection( licenseType );
    }

    /**
     * Stores the given collection as is, so later changes to it show through getLicenseType's
     * view. Passing null here makes that getter throw a NullPointerException. setApplicableFees
     * behaves the same way.
     */
    public void setLicenseType(Collection<String> licenseType) {
        this.licenseType = licenseType;
    }

    @Override
    public Collection<String> getApplicableFees() {
        return Collections.unmodifiableCollection( applicableFees );
    }

    public void setApplicableFees(Collection<String> applicableFees) {
        this.applicableFees = applicableFees;
    }

    @Override
    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

}
