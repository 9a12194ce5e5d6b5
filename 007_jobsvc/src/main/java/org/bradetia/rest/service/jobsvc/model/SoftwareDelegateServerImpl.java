/*
 * Holds a lightweight Software reference that keeps only the id and name read from runtime
 * instance data. Because it extends Link, it also carries an href pointing at that software under
 * the job service's software registry. Only getId and getName answer; every other Software method
 * throws UnsupportedOperationException, so callers needing fuller details must query the registry
 * itself.
 */
package org.bradetia.rest.service.jobsvc.model;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;

public class SoftwareDelegateServerImpl extends Link implements Software {
    private static final Logger log = Logger.getLogger(SoftwareDelegateServerImpl.class);

    private final JobServiceServerImpl jobSvc;

    private final String id;
    private final String name;

    /**
     * The href is the registry id followed by "/software/" and the software id, e.g. registry id
     * "R" and id "sw1" give "R/software/sw1"; a result that is not a valid URI makes the
     * constructor throw URISyntaxException.
     */
    public SoftwareDelegateServerImpl(JobServiceServerImpl jobSvc, String id, String name) throws URISyntaxException {
        super(new URI(jobSvc.getSoftwareRegistry().getId() + "/software/" + id), "href");
        this.jobSvc = jobSvc;
        this.id     = id;
        this.name   = name;
    }

    @Override
    public String getId() { return id; }

    @Override
    public String getName() { return name; }

    /**
     * This accessor and the ones below have no backing data in this reference, so each throws
     * UnsupportedOperationException.
     */
    public Collection<String> getSupportedTasks() {
        throw new UnsupportedOperationException("not supported");
    }

    public Collection<RuntimeInstance> getRuntimeInstances() {
        throw new UnsupportedOperationException("not supported");
    }

    public String getVersion() {
        throw new UnsupportedOperationException("not supported");
    }

    public String getOriginator() {
        throw new UnsupportedOperationException("not supported");
    }

    public String getDistribution() {
        throw new UnsupportedOperationException("not supported");
    }

    public Collection<String> getFunctionalScope() {
        throw new UnsupportedOperationException("not supported");
    }

    public String getFunctionalDescription() {
        throw new UnsupportedOperationException("not supported");
    }

    public Collection<String> getInformationReferences() {
        throw new UnsupportedOperationException("not supported");
    }

    public Collection<String> getInterfaces() {
        throw new UnsupportedOperationException("not supported");
    }

    public Collection<String> getDocumentation() {
        throw new UnsupportedOperationException("not supported");
    }

    public Collection<String> getPlatforms() {
        throw new UnsupportedOperationException("not supported");
    }
}
