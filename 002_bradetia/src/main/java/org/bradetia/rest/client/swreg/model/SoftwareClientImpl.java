/*
 * Holds one software entry in memory as a mutable bean that is filled through a constructor and
 * setters and read back with no remote lookup. Scalar fields start null and collection fields
 * start as the shared empty list, so an entry that was never filled returns null strings and empty
 * collections. Collection getters wrap the stored collection in a read-only view, while setters
 * keep the caller's reference as given, so later changes made by the caller show through that
 * view.
 */
package org.bradetia.rest.client.swreg.model;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.util.StringHelper;

public class SoftwareClientImpl implements Software {

    private static final Logger log = Logger.getLogger(SoftwareClientImpl.class);

    public SoftwareClientImpl() {
    }

    /**
     * Runs the no-arg constructor first, so the field defaults are in place, then sends the id
     * through setId so the same check applies as for a later set.
     */
    public SoftwareClientImpl(String id) {
        this();
        setId(id);
    }

    private String id = null;

    private String name = null;

    /**
     * Collections.EMPTY_LIST is one immutable list shared across the JVM; it is never written to
     * here, only replaced by a setter.
     */
    private Collection<String> supportedTasks = Collections.EMPTY_LIST;

    private Collection<RuntimeInstance> runtimeInstances = Collections.EMPTY_LIST;

    private String version = null;

    private String originator = null;

    private String distribution = null;

    private Collection<String> functionalScope = Collections.EMPTY_LIST;

    private String functionalDescription = null;

    private Collection<String> informationReferences = Collections.EMPTY_LIST;;

    private Collection<String> interfaces = Collections.EMPTY_LIST;;

    private Collection<String> documentation = Collections.EMPTY_LIST;;

    private Collection<String> platforms = Collections.EMPTY_LIST;

    @Override
    public String getId() {
        return id;
    }

    /**
     * Being final, it cannot be overridden, so the constructor's call never runs subclass code on
     * a half-built object. When StringHelper.isNullOrEmpty reports the id, it throws
     * IllegalArgumentException with the value in the message, e.g. "not a valid id: null".
     */
    public final void setId(String id) {
        if (StringHelper.isNullOrEmpty(id))
            throw new IllegalArgumentException("not a valid id: " + id);
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Collection<String> getSupportedTasks() {
        // The view blocks changes made through this getter, but it is a wrapper and not a copy.
        // Passing null to any collection setter makes the matching getter throw
        // NullPointerException, because unmodifiableCollection rejects null.
        return Collections.unmodifiableCollection(supportedTasks);
    }

    public void setSupportedTasks(Collection<String> supportedTasks) {
        this.supportedTasks = supportedTasks;
    }

    @Override
    public Collection<RuntimeInstance> getRuntimeInstances() {
        return Collections.unmodifiableCollection(runtimeInstances);
    }

    public void setRuntimeInstances(Collection<RuntimeInstance> runtimeInstances) {
        this.runtimeInstances = runtimeInstances;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    @Override
    public String getDistribution() {
        return distribution;
    }

    public void setDistribution(String distribution) {
        this.distribution = distribution;
    }

    @Override
    public Collection<String> getFunctionalScope() {
        return Collections.unmodifiableCollection(functionalScope);
    }

    public void setFunctionalScope(Collection<String> functionalScope) {
        this.functionalScope = functionalScope;
    }

    @Override
    public String getFunctionalDescription() {
        return functionalDescription;
    }

    public void setFunctionalDescription(String functionalDescription) {
        this.functionalDescription = functionalDescription;
    }

    @Override
    public Collection<String> getInformationReferences() {
        return Collections.unmodifiableCollection(informationReferences);
    }

    public void setInformationReferences(Collection<String> informationReferences) {
        this.informationReferences = informationReferences;
    }

    @Override
    public Collection<String> getInterfaces() {
        return Collections.unmodifiableCollection(interfaces);
    }

    public void setInterfaces(Collection<String> interfaces) {
        this.interfaces = interfaces;
    }

    @Override
    public Collection<String> getDocumentation() {
        return Collections.unmodifiableCollection(documentation);
    }

    public void setDocumentation(Collection<String> documentation) {
        this.documentation = documentation;
    }

    @Override
    public Collection<String> getPlatforms() {
        return Collections.unmodifiableCollection(platforms);
    }

    public void setPlatforms(Collection<String> platforms) {
        this.platforms = platforms;
    }
}
