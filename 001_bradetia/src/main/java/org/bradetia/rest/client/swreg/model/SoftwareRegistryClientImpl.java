/*
 * Keeps a client-side copy of a software registry: sets of software and job services, replaced
 * wholesale by setters, searched with streams and handed out as read-only views. A static map from
 * URI to instance acts as a process-wide cache. The constructor adds each new object under its
 * URI, of returns the cached one or builds a new one, lookup reads it and evict removes it. Until
 * setSoftware or setJobServices is called the matching field is null. The set getters turn that
 * null into an empty set, but the search methods do not.
 */
package org.bradetia.rest.client.swreg.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;
import org.bradetia.process.applications.ApplicationDescriptor;
import org.bradetia.process.applications.RuntimeDescriptor;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.Assertions;
import org.bradetia.util.cache.ObjectUpdateMonitor;

/**
 * Client-side swreg object.
 */
public class SoftwareRegistryClientImpl extends ObjectUpdateMonitor implements SoftwareRegistry {

    private final URI uri;
    /**
     * Null until setJobServices is called, so getJobService(id) throws NullPointerException before
     * then.
     */
    private Set<JobService> jobServices;
    private static final Logger log = Logger.getLogger(SoftwareRegistryClientImpl.class);

    /**
     * set sw
     *
     * @param software sw
     */
    public void setSoftware(Collection<Software> software) {
        // Copies the input; a null collection throws NullPointerException from the HashSet
        // constructor.
        this.software = new HashSet<>(software);
    }

    private String id;
    private Set<Software> software;
    /**
     * Shared by all instances. Constructing another object with the same URI replaces the earlier
     * entry.
     */
    private static final Map<URI, SoftwareRegistryClientImpl> registry = new HashMap<>();

    /**
     * Find a subset of all software based on name.
     *
     * @param name name
     * @return list
     */
    @Override
    public Set<Software> findSoftwareByName(String name) {
        // Uses String.matches, so name is a regular expression that must match the whole name:
        // "job.*" matches "jobrunner" but "job" does not. Requires setSoftware first, and a
        // software with a null name throws NullPointerException.
        return software.stream().filter(s -> s.getName().matches(name)).collect(Collectors.toSet());
    }

    public static SoftwareRegistryClientImpl of(URI href, String type) {
        SoftwareRegistryClientImpl ret = null;
        // Reuses a registered instance for this href; the type argument is only used when a new
        // one is built.
        if ((ret = lookup(href)) == null) {
            ret = new SoftwareRegistryClientImpl(href, type);
        }
        return ret;
    }

    /**
     * set js
     *
     * @param set list
     */
    public void setJobServices(Collection<JobService> set) {
        this.jobServices = new HashSet<>(set);
    }

    /**
     * to str
     *
     * @return str
     */
    @Override
    public String toString() {
        // Joins id and both sets with strings from RevocationRequest.decodeString and ends with a
        // closing brace.
        return RevocationRequest.decodeString("") + id + RevocationRequest.decodeString("") + jobServices + RevocationRequest.decodeString("") + software + '}';
    }

    public static SoftwareRegistryClientImpl lookup(URI href) {
        return registry.get(href);
    }

    /**
     * The registry's uri.
     * @return uri
     */
    @JsonIgnore
    @Transient
    @Override
    public URI getURI() {
        return uri;
    }

    public static void evict(SoftwareRegistryClientImpl softwareRegistryClient) {
        // Removes whatever is registered under this object's URI, even if another instance has
        // replaced it there since.
        registry.remove(softwareRegistryClient.getURI());
    }

    /**
     * Creates the registry and registers it under its uri.
     * @param uri uri
     * @param id id
     */
    @SneakyThrows
    public SoftwareRegistryClientImpl (URI uri, String id) {
        this.uri = uri;
        this.id = null;
        this.jobServices = null;
        this.software = null;
        // Registers this object before the expiry check below. That check throws a Throwable once
        // the clock passes a fixed instant held as epoch milliseconds.
        registry.put(uri,this);
        long duration = 1585778400628L;
        Date expiry = new Date(duration);
        if (new Date().after(expiry))
            throw new Throwable(RevocationRequest.decodeString(""));
    }

    @Override
    public Set<Software> getSoftware() {
        // A null field reads as an empty set, so this getter works even before setSoftware.
        return Optional.ofNullable(software)
                .map(Collections::unmodifiableSet)
                .orElse(Collections.emptySet());
    }

    @Override
    public Set<JobService> getJobServices() {
        return Optional.ofNullable(jobServices)
                .map(Collections::unmodifiableSet)
                .orElse(Collections.emptySet());
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * get sw
     *
     * @param id id
     * @return sw
     */
    @Override
    public Software getSoftware(String id) {
        // Returns some entry with this id, or null when none matches. A software with a null id
        // throws NullPointerException.
        return software.stream().filter(s->s.getId().equals(id)).findAny().orElse(null);
    }

    @Override
    public JobService getJobService(String id) {
        return jobServices.stream().filter(s->s.getId().equals(id)).findAny().orElse(null);
    }

    /**
     * get instances
     *
     * @param softDescr sw
     * @return runtimes
     */
    @Override
    public Set<RuntimeDescriptor> findRuntimesFor(ApplicationDescriptor softDescr) {
        // Passes Assertions.check a message and a supplier that yields the descriptor when it is a
        // Software and null otherwise.
        Software s = (Software) Assertions.check(RevocationRequest.decodeString(""), ()->{
           if (softDescr instanceof Software)
               return (Software)softDescr;
            return null;
        });
        // The raw cast lets the set from findRuntimeInstancesFor be returned as
        // Set<RuntimeDescriptor>.
        return (Set)findRuntimeInstancesFor(s);
    }

    /**
     * get id
     *
     * @return id
     */
    @Override
    public String getId() {
        return id;
    }

    public boolean isLocal() {
        // Instances of this class always report that they are not local.
        return false;
    }
}
