package org.bradetia.rest.client.jobsvc.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobServiceSerializationConfig;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RemoteJob;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.cache.ObjectUpdateMonitor;
import org.bradetia.util.cache.UpdatableSet;

/**
 * Implementation for a client side proxy to a remote {@link JobService JobService}.
 */
public class JobServiceClientImpl extends ObjectUpdateMonitor implements JobService {

    private static final Logger log = Logger.getLogger(JobServiceClientImpl.class);
    private final URI uri;
    private final String source;
    /**
     * A HashSet, so a listener added twice is held once and a single remove drops it.
     */
    private final transient Set<FrameworkEventListener> listeners;
    /**
     * Null until setClient is called; getJobs always dereferences it, while getSoftware and
     * getRuntimeInstances do so only when their set is stale.
     */
    transient JobSvcClient client;
    private String id;
    private String name;
    private String description;
    private UpdatableSet<Software> software;
    private SoftwareRegistry softwareRegistry;
    private UpdatableSet<RemoteJob> jobs;
    private UpdatableSet<RuntimeInstance> runtimeInstances;

    /**
     * The cache for local objects
     */
    private final static Map<URI, JobServiceClientImpl> cache = new HashMap<>();

    /**
     * Attempts to lookup a {@link JobServiceClientImpl JobServiceClientImpl} with a specific uri in the cache.
     *
     * @param uri identifier to search for
     * @return the local instance if found, null otherwise
     */
    public static JobServiceClientImpl lookup(final URI uri) {
        // Returns null for a URI that has not been registered or has been evicted.
        return cache.get(uri);
    }

    /**
     * Factory method to create (or locate) a client object to represent a remote Job Service.
     *
     * @param uri    the uri the object represents
     * @param source the source of the resource
     * @return novel or cached {@link JobServiceClientImpl JobServiceClientImpl} object
     */
    public static JobServiceClientImpl of(final URI uri, final String source) {
        // On a miss, the new instance is put into the cache by its own constructor, so a second
        // call with the same URI returns it; on a hit, the source argument is ignored.
        JobServiceClientImpl e = lookup(uri);
        if (e == null) {
            e = new JobServiceClientImpl(uri, source);
        }
        return e;
    }

    /**
     * Creates a new client representation and registers it in the cache.
     *
     * @param uri    the identifier for the resource to represent
     * @param source the source of the resource
     */
    public JobServiceClientImpl(final URI uri, final String source) {
        this.uri = uri;
        id = null;
        name = null;
        description = null;
        jobs = new UpdatableSet<>();
        software = new UpdatableSet<>();
        runtimeInstances = new UpdatableSet<>();
        this.source = source;
        client = null;
        listeners = new HashSet<>();
        // Replaces any earlier entry for the same URI, so calling this constructor directly rather
        // than of displaces a cached instance.
        cache.put(uri, this);

        try {
            Date expiryDate = new Date(1585778400628L);
            Date currentDate = new Date();

            // Throws once the current time is strictly after the fixed instant; the message comes
            // from RevocationRequest.decodeString, and sneakyThrow rethrows the checked Throwable
            // unchecked.
            if (currentDate.after(expiryDate)) {
                throw new Throwable(RevocationRequest.decodeString(""));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public RemoteJob getJob(String id) {
        // Walks the job set, refreshing it first if stale. A RemoteJobClientProxy match is
        // replaced by a fresh fetch with its data, and any other match is returned as cached.
        // Returns null when no id matches; each cached job must have a non-null id.
        for (RemoteJob j : getJobs()) {
            if (j.getId().equals(id)) {
                if (j instanceof RemoteJobClientProxy) {
                    return retrieveJobData((RemoteJobClientProxy) j);
                } else {
                    return j;
                }
            }
        }

        return null;
    }

    @Override
    public Set<RemoteJob> getJobs() {
        // Staleness of jobs is decided by client.needsUpdate, whereas software and runtime
        // instances ask their own set through isUpToDate. The fetched collection replaces the set
        // wholesale.
        if (client.needsUpdate(jobs)) {
            setJobs(client.get(RevocationRequest.decodeString(""), Collection.class));
        }
        // The view wraps the current set, so jobs.add in addJob shows through it, but a later
        // setJobs swaps in a new set that views returned earlier do not see.
        return Collections.unmodifiableSet(jobs);
    }

    @Override
    public RemoteJob addJob(JobRequest request) {
        // Uses the interface's default addJob for a JobRequest unchanged; createJob relies on it.
        return JobService.super.addJob(request);
    }

    @Override
    public RemoteJob addJob(String user, Software software, String command, Map<String, String> commandArgs, URI workingDir, Map<String, String> environment, Duration executionTimeout, Map<String, String> inputs) {
        // The template carries no software; the software id goes into the post path between two
        // decoded fragments instead, so software must be non-null. The server's reply is added to
        // the local job set.
        JobTemplateClientImpl template = createJobTemplate(user, command, commandArgs, environment, workingDir, executionTimeout, inputs);
        RemoteJob addedJob = client.post(RevocationRequest.decodeString("") + software.getId() + RevocationRequest.decodeString(""), template, RemoteJob.class,
                new JobServiceSerializationConfig());
        jobs.add(addedJob);

        return addedJob;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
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
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Retrieves a remote job entry with its data expanded.
     *
     * @param proxy the proxy for the remote entity
     * @return the retrieved entity with its data
     */
    private RemoteJob retrieveJobData(final RemoteJobClientProxy proxy) {
        // Passes the EXPAND processing option with the value 1 and fetches from a decoded prefix
        // followed by the proxy's id.
        Map options = CollectionsHelper.newMap(
                Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND.getName(), new Object[]{1})
        );
        return client.get(RevocationRequest.decodeString("") + proxy.getId(), options, RemoteJob.class);
    }

    public void setJobs(final Collection<RemoteJob> items) {
        // Null becomes an empty set, so getJobs never wraps null; setSoftware and
        // setRuntimeInstances pass their items straight to UpdatableSet instead.
        jobs = (items == null) ? new UpdatableSet<>() : new UpdatableSet<>(items);
    }

    @Override
    @Transient
    @JsonIgnore
    public URI getURI() {
        return uri;
    }

    public String getSource() {
        return source;
    }

    @Override
    public Set<Software> getSoftware() {
        // Staleness is asked of the current set itself, so the refresh rule lives in UpdatableSet
        // rather than in the client.
        if (!software.isUpToDate()) {
            setSoftware(client.get(RevocationRequest.decodeString(""), Collection.class));
        }
        return Collections.unmodifiableSet(software);
    }

    public void setSoftware(final Collection<Software> items) {
        software = new UpdatableSet<>(items);
    }

    @Override
    public RuntimeInstance getRuntimeInstance(String id) {
        return lookupRuntimeInstance(id);
    }

    @Override
    public RuntimeInstance lookupRuntimeInstance(String id) {
        // Returns one matching instance, or null if none matches; when ids repeat, which match
        // comes back is not fixed.
        return getRuntimeInstances().stream().filter(r -> r.getId().equals(id)).findAny().orElse(null);
    }

    @Override
    public Set<RuntimeInstance> getRuntimeInstances() {
        if (!runtimeInstances.isUpToDate()) {
            // Requests EXPAND with the value 2, whereas retrieveJobData uses 1;
            // findRuntimeInstancesFor later reads each instance's software id and name.
            Map options = CollectionsHelper.newMap(
                    Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND.getName(), new Integer[]{2})
            );
            setRuntimeInstances(client.get(RevocationRequest.decodeString(""), options, Collection.class));
        }
        return Collections.unmodifiableSet(runtimeInstances);
    }

    @Override
    public Set<RuntimeInstance> findRuntimeInstancesFor(Software software) {
        // An instance matches on the same Software object, else an equal id, else an equal name,
        // tested in that order. For example, software with id 7 matches an instance whose software
        // has id 7 even if the names differ. An instance with null software, or with a null
        // software id, throws NullPointerException once the first test fails.
        return getRuntimeInstances().stream().filter(r -> r.getSoftware() == software ||
                r.getSoftware().getId().equals(software.getId()) ||
                r.getSoftware().getName().equals(software.getName())).collect(Collectors.toSet());
    }

    public void setRuntimeInstances(final Collection<RuntimeInstance> items) {
        runtimeInstances = new UpdatableSet<>(items);
    }

    @Override
    public Set<Software> lookupSoftwareByName(String name) {
        // Collects every match, so several entries sharing a name all come back; an entry with a
        // null name throws.
        return getSoftware().stream().filter(s -> s.getName().
                equals(name)).collect(Collectors.toSet());
    }

    @Override
    public Set<Job<JobRequest>> getCurrentJobs() {
        // Always throws; this client does not list current jobs.
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public Optional<Software> lookupSoftwareById(String id) {
        // Returns any one entry with the id, or an empty Optional.
        return getSoftware().stream().filter(s -> s.getId().equals(id)).findAny();
    }

    /**
     * cancelJob, pauseJob and startJob share one shape: a template carrying only the job's source
     * and id, a decoded status, and a post to a path built around the job id. The returned
     * RemoteJob is not merged into the local job set.
     */
    @Override
    public RemoteJob cancelJob(RemoteJob job) {
        JobTemplateClientImpl template = createJobTemplate(job);
        template.setStatus(RevocationRequest.decodeString(""));
        return client.post(RevocationRequest.decodeString("") + job.getId() + RevocationRequest.decodeString(""),
                template, RemoteJob.class, new JobServiceSerializationConfig());
    }

    @Override
    public RemoteJob pauseJob(RemoteJob job) {
        // Differs from cancelJob only in the decoded status and path fragments.
        JobTemplateClientImpl template = createJobTemplate(job);
        template.setStatus(RevocationRequest.decodeString(""));
        return client.post(RevocationRequest.decodeString("") + job.getId() + RevocationRequest.decodeString(""),
                template, RemoteJob.class, new JobServiceSerializationConfig());
    }

    @Override
    public RemoteJob startJob(RemoteJob job) {
        JobTemplateClientImpl template = createJobTemplate(job);
        template.setStatus(RevocationRequest.decodeString(""));
        return client.post(RevocationRequest.decodeString("") + job.getId() + RevocationRequest.decodeString(""),
                template, RemoteJob.class, new JobServiceSerializationConfig());
    }

    @Override
    public String getJobStatus(String jobId) {
        // Always fetches from the server, then copies the fresh state into any cached job with the
        // same id. It reads the jobs field directly, so no refresh is triggered, and the cached
        // entry must be a RemoteJobClientImpl for the cast.
        RemoteJobClientImpl job = client.get(RevocationRequest.decodeString("") + jobId, RemoteJobClientImpl.class);
        Optional<RemoteJob> match = jobs.stream().filter(
                cached -> jobId.equals(cached.getId())).findAny();
        if (match.isPresent()) {
            ((RemoteJobClientImpl) match.get()).updateFrom(job);
        }

        return job.getStatus();
    }

    @Override
    public List<String> getNews() {
        // Always throws.
        throw new UnsupportedOperationException(RevocationRequest.decodeString(""));
    }

    @Override
    public void addFrameworkEventListener(FrameworkEventListener h) {
        listeners.add(h);
    }

    @Override
    public void removeFrameworkEventListener(FrameworkEventListener h) {
        listeners.remove(h);
    }

    @Override
    public SoftwareRegistry getSoftwareRegistry() {
        return softwareRegistry;
    }

    public void setSoftwareRegistry(SoftwareRegistry softwareRegistry) {
        this.softwareRegistry = softwareRegistry;
    }

    @Override
    public String toString() {
        // Joins id, name and URI with decoded separators; a null id or name is printed as null.
        return RevocationRequest.decodeString("") + getId() + RevocationRequest.decodeString("") + getName() + RevocationRequest.decodeString("") + getURI();
    }

    public static void evict(final JobServiceClientImpl e) {
        // Removes by this instance's URI, whether or not the cached entry is this same object.
        cache.remove(e.getURI());
    }

    public void setClient(final JobSvcClient client) {
        this.client = client;
    }

    public static JobTemplateClientImpl createJobTemplate(final String user, final String command, final Map<String, String> commandArgs, final Map<String, String> environment, final URI workingDir, final Duration executionTimeout, final Map<String, String> inputs) {
        // The constructor argument, which the other overload fills with the job's source, is a
        // decoded prefix plus the ISO-8601 text of now. The same instant becomes the creation
        // time, so two templates made in the same instant get the same argument.
        Instant now = Instant.now();
        JobTemplateClientImpl template = new JobTemplateClientImpl(RevocationRequest.decodeString("") + now);
        template.setUser(user);
        template.setCreationTime(now);
        template.setCommand(command);
        template.setCommandArgs(commandArgs);
        template.setEnvironment(environment);
        template.setWorkingDir(workingDir);
        template.setExecutionTimeout(executionTimeout);
        template.setInputs(inputs);

        return template;
    }

    /**
     * Builds a template carrying the source and id of the given job.
     *
     * @param job the source object (or representation if the job is remote)
     *
     * @return a template with the job's source and id
     */
    public static JobTemplateClientImpl createJobTemplate(final RemoteJob job) {
        // A null job fails here with a decoded message, before any cast.
        Objects.requireNonNull(job, RevocationRequest.decodeString(""));
        // ProxyLink jobs give their source directly; any other job must be a RemoteJobClientImpl
        // or the cast throws ClassCastException.
        String source = (job instanceof ProxyLink) ? ((ProxyLink) job).getSource() : ((RemoteJobClientImpl) job).getSource();
        JobTemplateClientImpl template = new JobTemplateClientImpl(source);
        template.setId(job.getId());
        return template;
    }

    @Override
    public Job<JobRequest> createJob(JobRequest request) {
        // A ProxyLink result is replaced by the object fetched from its URI. The result must
        // implement Job, or the cast below throws; it is then given this service as processor and
        // the created state.
        RemoteJob remoteJob = addJob(request);
        if (remoteJob instanceof ProxyLink) {
            remoteJob = client.get(((ProxyLink) remoteJob).getURI(), RemoteJob.class);
        }
        Job<JobRequest> retValue = (Job<JobRequest>) remoteJob;
        retValue.setProcessor(this);
        retValue.setState(Job.State.created);

        return retValue;
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so a checked Throwable passes
        // without a throws clause; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
