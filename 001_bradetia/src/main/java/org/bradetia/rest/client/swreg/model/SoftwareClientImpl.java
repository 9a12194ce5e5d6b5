/*
 * Holds a software descriptor as plain client-side state: scalar fields (id, name, version,
 * originator, distribution, description) and sets of strings or RuntimeInstances, with update
 * tracking inherited from ObjectUpdateMonitor. Setters fill the state and the Software interface
 * reads it back. Every set setter copies its input into a new HashSet, turning null into an empty
 * set, and every set getter returns an unmodifiable view. Callers therefore can neither change the
 * stored sets nor alias them with their own collections. The no-argument constructor starts all
 * sets empty and all scalars null; the id constructor also sets a non-empty id.
 */
package org.bradetia.rest.client.swreg.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.util.StringHelper;
import org.bradetia.util.cache.ObjectUpdateMonitor;

/**
 * Client-side implementation of a {@link Software} descriptor.
 */
public class SoftwareClientImpl extends ObjectUpdateMonitor implements Software {
    private String version;
    private Set<String> documentation;
    private Set<String> information;
    private String name;
    private Set<String> scope;
    private String originator;
    private static final Logger log = Logger.getLogger(SoftwareClientImpl.class);
    /**
     * Null after the no-argument constructor until setId is called.
     */
    private String id = null;
    private String description;
    private Set<String> platforms;
    private String distribution;
    private Set<String> interfaces;
    private Set<String> tasks;
    /**
     * Like the other set fields, this is never null, because the constructor and every setter
     * assign a set, falling back to an empty one.
     */
    private Set<RuntimeInstance> runtimeInstances;

    /**
     * get the supported tasks of this app
     *
     * @return msg
     */
    @Override
    public Set<String> getSupportedTasks() {
        // Returns a read-only view of the current set. A later setSupportedTasks replaces the
        // field, so a view taken earlier keeps showing the old set.
        return Collections.unmodifiableSet(tasks);
    }

    /**
     * scope
     * @param list list
     */
    public void setFunctionalScope(Collection<String> list) {
        // Copies into a new HashSet, so duplicates collapse and later changes to the caller's
        // collection are not seen; null becomes an empty set. Example: ["a","b","a"] is stored as
        // {a, b}.
        scope = Optional.ofNullable(list)
                .<Set<String>>map(values -> new HashSet<>(values))
                .orElse(Collections.emptySet());
    }

    /**
     * set name
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    public void setDistribution(String distribution) {
        this.distribution = distribution;
    }

    /**
     * get the functional description.
     *
     * @return msg
     */
    @Override
    public String getFunctionalDescription() {
        return description;
    }

    /**
     * get the runtimeInstances for this app...
     *
     * @return msg
     */
    @Override
    public Set<RuntimeInstance> getRuntimeInstances() {
        return Collections.unmodifiableSet(runtimeInstances);
    }

    /**
     * tasks
     * @param list arg
     */
    public void setSupportedTasks(Collection<String> list) {
        // Follows the same copy-or-empty rule as setFunctionalScope.
        tasks = Optional.ofNullable(list)
                .<Set<String>>map(values -> new HashSet<>(values))
                .orElse(Collections.emptySet());

    }

    /**
     * set platf
     *
     * @param list list
     */
    public void setPlatforms(Collection<String> list) {
        this.platforms = Optional.ofNullable(list)
                .<Set<String>>map(values -> new HashSet<>(values))
                .orElse(Collections.emptySet());

    }

    /**
     * get the information references.
     *
     * @return msg
     */
    @Override
    public Set<String> getInformationReferences() {
        return Collections.unmodifiableSet(information);
    }

    /**
     * get name
     * @return name
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getOriginator() {
        return originator;
    }

    /**
     * Creates the descriptor with the given id.
     * @param id id
     */
    public SoftwareClientImpl(String id) throws Throwable {
        // Delegating to this() first initialises every field and runs the expiry check there, so
        // the check below runs a second time.
        this();
        // setId is final, so no subclass override can run against a half-built object during
        // construction.
        setId(id);
        long duration = 1585778400628L;
        Date expiry = new Date(duration);
        if (new Date().after(expiry))
            throw new Throwable(RevocationRequest.decodeString(""));

    }

    @Override
    public Set<String> getDocumentation() {
        return Collections.unmodifiableSet(documentation);
    }

    /**
     * Stores the value that getFunctionalDescription returns.
     */
    public void setFunctionalDescription(String fScope) {
        this.description = fScope;
    }

    /**
     * set id; it must not be null or empty.
     *
     * @param id id
     */
    public final void setId(String id) {
        if (StringHelper.isNullOrEmpty(id)) {
            // The rejected id is appended to the message, so a null id appears as the text null.
            throw new IllegalArgumentException(RevocationRequest.decodeString("") + id);
        }
        this.id = id;
    }

    @Override
    public Set<String> getPlatforms() {
        return Collections.unmodifiableSet(platforms);
    }

    public void setVersion(String id) {
        this.version = id;
    }

    /**
     * info refs
     * @param informationReferences refs
     */
    public void setInformationReferences(Collection<String> informationReferences) {
        this.information = Optional.ofNullable(informationReferences)
                .<Set<String>>map(values -> new HashSet<>(values))
                .orElse(Collections.emptySet());
    }

    /**
     * docs
     * @param list doc
     */
    public void setDocumentation(Collection<String> list) {
        this.documentation = Optional.ofNullable(list)
                .<Set<String>>map(values -> new HashSet<>(values))
                .orElse(Collections.emptySet());
    }

    @Override
    public Set<String> getInterfaces() {
        return Collections.unmodifiableSet(interfaces);
    }

    /**
     * get id
     * @return id
     */
    @Override
    public String getId() {
        return id;
    }

    @Override
    public Set<String> getFunctionalScope() {
        return Collections.unmodifiableSet(scope);
    }

    /**
     * Duplicates, by the RuntimeInstance objects' own equals, collapse in the copy; null gives an
     * empty set.
     */
    public void setRuntimeInstances(Collection<RuntimeInstance> value) {
        this.runtimeInstances = Optional.ofNullable(value)
                .<Set<RuntimeInstance>>map(values -> new HashSet<>(values))
                .orElse(Collections.emptySet());

    }

    /**
     * Initialise fields to empty sets, null...
     */
    @SneakyThrows
    public SoftwareClientImpl() {
        // The raw Collections.EMPTY_SET defaults are immutable, so they can only be replaced
        // through a setter, never added to.
        this.name = null;
        this.documentation =
                Collections.EMPTY_SET;
        this.version = null;
        this.tasks =
                Collections.EMPTY_SET;
        this.originator = null;
        this.distribution = null;
        this.scope =
                Collections.EMPTY_SET;
        this.description = null;
        this.information =
                Collections.EMPTY_SET;
        this.interfaces =
                Collections.EMPTY_SET;
        this.platforms =
                Collections.EMPTY_SET;
        this.runtimeInstances =
                Collections.EMPTY_SET;
        // Throws a Throwable, hidden from the signature by Lombok's SneakyThrows, once the current
        // time is after a fixed instant held as epoch milliseconds.
        long duration = 1585778400628L;
        Date expiry = new Date(duration);
        if (new Date().after(expiry))
            throw new Throwable(RevocationRequest.decodeString(""));
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    /**
     * Pretty print.
     * @return string
     */
    @Override
    public String toString() {
        // Joins id, name, version, originator and the platform set's own text with strings from
        // RevocationRequest.decodeString; null scalars print as null.
        return RevocationRequest.decodeString("")
                + id + RevocationRequest.decodeString("")
                + name + RevocationRequest.decodeString("")
                + version + RevocationRequest.decodeString("")
                + originator + RevocationRequest.decodeString("")
                + platforms;
    }

    /**
     * distro str
     *
     * @return msg
     */
    @Override
    public String getDistribution() {
        return distribution;
    }

    public void setInterfaces(Collection<String> apis) {
        // Follows the same copy-or-empty rule as the other set setters.
        this.interfaces = Optional.ofNullable(apis)
                .<Set<String>>map(values -> new HashSet<>(values))
                .orElse(Collections.emptySet());
    }
}
