/*
 * Stands in for a software entry held by the software registry at an href. Each Software getter
 * resolves the SwRegClient for that href, fetches the entry by this link's id and reads the one
 * property asked for. Nothing is cached, so every getter call does a fresh lookup and may see
 * newer data than the call before. The constructor throws once the system clock passes a fixed
 * instant.
 */
package org.bradetia.rest.client.swreg.model;

import java.net.URI;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.swreg.SwRegClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;

public class SoftwareClientProxy extends ProxyLink implements Software {

    private static final Logger log = Logger.getLogger(SoftwareClientProxy.class);

    /**
     * Each getter here costs one resolution and one registry lookup, even when called repeatedly
     * on the same object.
     */
    @Override
    public Set<String> getDocumentation() {
        return getSoftwareDelegate().getDocumentation();
    }

    @Override
    public String getVersion() {
        return getSoftwareDelegate().getVersion();
    }

    @Override
    public String getFunctionalDescription() {
        return getSoftwareDelegate().getFunctionalDescription();
    }

    @Override
    public Set<String> getFunctionalScope() {
        return getSoftwareDelegate().getFunctionalScope();
    }

    @Override
    public String getName() {
        return getSoftwareDelegate().getName();
    }

    @Override
    public Set<String> getPlatforms() {
        return getSoftwareDelegate().getPlatforms();
    }

    @Override
    public Set<String> getSupportedTasks() {
        return getSoftwareDelegate().getSupportedTasks();
    }

    @Override
    public Set<String> getInformationReferences() {
        return getSoftwareDelegate().getInformationReferences();
    }

    @Override
    public String getOriginator() {
        return getSoftwareDelegate().getOriginator();
    }

    @Override
    public String getDistribution() {
        return getSoftwareDelegate().getDistribution();
    }

    /**
     * Throws a Throwable after a fixed instant held as epoch milliseconds; otherwise it only sets
     * the ProxyLink fields.
     */
    public SoftwareClientProxy(URI href, String type, String id, Instant updated) throws Throwable {
        super(href, type, id, updated);
        long duration = 1585778400628L;
        Date expiry = new Date(duration);
        if (new Date().after(expiry))
            throw new Throwable(RevocationRequest.decodeString(""));

    }

    @Override
    public Set<RuntimeInstance> getRuntimeInstances() {
        return getSoftwareDelegate().getRuntimeInstances();
    }

    @Override
    public Set<String> getInterfaces() {
        return getSoftwareDelegate().getInterfaces();
    }

    /**
     * Re-resolves on every call. If the registry returns null for the id, the calling getter fails
     * with a NullPointerException.
     */
    private Software getSoftwareDelegate() {
        return resolve(SwRegClient.class,getHref(), RevocationRequest.decodeString("")).getSoftware(getId());
    }
}
