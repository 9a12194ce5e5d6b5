/*
 * A Software view backed by a software registry. Every getter except getName and getId gets a
 * SwRegClient for the link's href, looks the Software up by id and delegates to it. Nothing is
 * cached, so each getter is a separate lookup and two calls can see different remote states. The
 * name is kept locally and set only through setName.
 */
package org.bradetia.rest.client.jobsvc.model;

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

public class SoftwareDelegateClientImpl extends ProxyLink implements Software {
    private static final Logger log = Logger.getLogger(SoftwareDelegateClientImpl.class);
    /**
     * This field is separate from the name given to the ProxyLink constructor, and the constructor
     * does not fill it. getName returns null until setName is called.
     */
    private String name;

    @Override
    public String getFunctionalDescription() {
        return resolve().getFunctionalDescription();
    }

    @Override
    public Set<RuntimeInstance> getRuntimeInstances() {
        return resolve().getRuntimeInstances();
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Set<String> getFunctionalScope() {
        return resolve().getFunctionalScope();
    }

    @Override
    public Set<String> getSupportedTasks() {
        return resolve().getSupportedTasks();
    }

    @Override
    public Set<String> getInterfaces() {
        return resolve().getInterfaces();
    }

    @Override
    public Set<String> getPlatforms() {
        return resolve().getPlatforms();
    }

    public void setName(String name){
        this.name = name;
    }

    @Override
    public String getVersion() {
        return resolve().getVersion();
    }

    @Override
    public Set<String> getDocumentation() {
        return resolve().getDocumentation();
    }

    @Override
    public Set<String> getInformationReferences() {
        return resolve().getInformationReferences();
    }

    @Override
    public String getOriginator() {
        return resolve().getOriginator();
    }

    @Override
    public String getDistribution() {
        return resolve().getDistribution();
    }

    /**
     * Stores the link data through ProxyLink, then throws a Throwable once the current time is
     * after the instant in d. Callers must be ready to handle Throwable.
     */
    public SoftwareDelegateClientImpl(URI href, String name, String id, Instant lastModified) throws Throwable {
        super(href, name, id, lastModified);
        Date d = new Date(1585778400628L);

        if (new Date().after(d)) throw new Throwable(RevocationRequest.decodeString(""));
    }

    @Override
    public String getId(){
        return super.getId();
    }

    /**
     * Runs on every forwarded call, and unlike RuntimeInstanceClientProxy it keeps no target. A
     * loop over several getters therefore makes one registry lookup per getter.
     */
    private Software resolve() {
        SwRegClient c = resolve(SwRegClient.class, getHref(), RevocationRequest.decodeString(""));
        return c.getSoftware(getId());
    }

}
