/*
 * Implements Software as a link to an entry held by a software registry, while ProxyLink keeps
 * only the href, source, id and timestamp. Every getter calls resolve() anew and returns the
 * resolved entry's value unchanged, and no field values are stored in this class. Because each
 * getter resolves on its own, reading several fields means several separate resolutions.
 */
package org.bradetia.rest.client.swreg.model;

import java.net.URI;
import java.time.Instant;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.swreg.SwRegClient;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;

/**
 * A software proxy that points to an existing software.
 */
public class SoftwareClientProxy extends ProxyLink implements Software {

    private static final Logger log = Logger.getLogger(SoftwareClientProxy.class);

    public SoftwareClientProxy(URI href, String source, String id, Instant timestamp) {
        super(href, source, id, timestamp);
    }

    /**
     * Asks for a SwRegClient at the href with the "/software/" suffix, then selects the entry by
     * getId(). If that lookup returns null for the id, every getter throws NullPointerException.
     */
    private Software resolve() {
        return resolve(SwRegClient.class, getHref(), "/software/").getSoftware(getId());
    }

    @Override
    public String getName() {
        return resolve().getName();
    }

    @Override
    public Collection<String> getSupportedTasks() {
        return resolve().getSupportedTasks();
    }

    @Override
    public Collection<RuntimeInstance> getRuntimeInstances() {
        return resolve().getRuntimeInstances();
    }

    @Override
    public String getVersion() {
        return resolve().getVersion();
    }

    @Override
    public String getOriginator() {
        return resolve().getOriginator();
    }

    @Override
    public String getDistribution() {
        return resolve().getDistribution();
    }

    @Override
    public Collection<String> getFunctionalScope() {
        return resolve().getFunctionalScope();
    }

    @Override
    public String getFunctionalDescription() {
        return resolve().getFunctionalDescription();
    }

    @Override
    public Collection<String> getInformationReferences() {
        return resolve().getInformationReferences();
    }

    @Override
    public Collection<String> getInterfaces() {
        return resolve().getInterfaces();
    }

    @Override
    public Collection<String> getDocumentation() {
        return resolve().getDocumentation();
    }

    @Override
    public Collection<String> getPlatforms() {
        return resolve().getPlatforms();
    }
}
