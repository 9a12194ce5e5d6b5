/*
 * Keeps a registry's id, job services and software in memory, filled through setters, and answers
 * lookups by scanning those collections with streams. Both collections start null, so every getter
 * and lookup over them throws NullPointerException until the matching setter has run.
 */
package org.bradetia.rest.client.swreg.model;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;

public class SoftwareRegistryClientImpl implements SoftwareRegistry {

    private static final Logger log = Logger.getLogger(SoftwareRegistryClientImpl.class);

    public SoftwareRegistryClientImpl(String source) {
    }

    private String id = null;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    private Collection<JobService> jobServices = null;

    @Override
    public Collection<JobService> getJobServices() {
        return Collections.unmodifiableCollection(jobServices);
    }

    @Override
    public JobService getJobService(String id) {
        // Compares each service's id using equals, so no element may have a null id. Returns null
        // when nothing matches, and with duplicate ids findAny does not fix which match is
        // returned.
        return jobServices.stream().filter(js -> js.getId().equals(id)).findAny().orElse(null);
    }

    public void setJobServices(final Collection<JobService> jobServices) {
        this.jobServices = jobServices;
    }

    private Collection<Software> software = null;

    @Override
    public Collection<Software> getSoftware() {
        return Collections.unmodifiableCollection(software);
    }

    public void setSoftware(final Collection<Software> software) {
        this.software = software;
    }

    @Override
    public Software getSoftware(String id) {
        return software.stream().filter(sw -> sw.getId().equals(id)).findAny().orElse(null);
    }

    @Override
    public Collection<Software> findSoftwareByName(String name) {
        // The argument is a regular expression that must match the whole name: "v1.0" also matches
        // "v1x0", and an unbalanced "(" throws PatternSyntaxException. The result is a new list,
        // which is empty when nothing matches.
        return software.stream().filter(sw -> sw.getName().matches(name)).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "SoftwareRegistry{" +
                "id=" + id +
                ", jobServices=" + jobServices +
                ", software=" + software +
                '}';
    }
}
