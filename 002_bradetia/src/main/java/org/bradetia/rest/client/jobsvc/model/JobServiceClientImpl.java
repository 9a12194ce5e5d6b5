/*
 * Client-side job service that holds the service's descriptive fields, its software list and
 * cached runtime instances and jobs, and turns job operations into get and post calls on a
 * JobSvcClient. The client must be supplied through setClient after construction: getURI returns
 * null until then, and the runtime-instance and job getters call the client directly. Those
 * collections are refreshed lazily, so each read asks client.needsUpdate about the cached
 * collection and reloads it only when told to. addJob and getJobStatus change the local job set,
 * while start, pause and cancel only post to the server and return its answer.
 */
package org.bradetia.rest.client.jobsvc.model;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.client.ProxyLink;
import org.bradetia.rest.client.jobsvc.JobServiceSerializationConfig;
import org.bradetia.rest.client.jobsvc.JobSvcClient;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;

public class JobServiceClientImpl implements JobService {

    private static final Logger log = Logger.getLogger( JobServiceClientImpl.class );

    private String id = null;
    private String name = null;
    private String description = null;
    private Collection<Software> software;
    private Collection<RuntimeInstance> runtimeInstances;
    /**
     * Starts as an empty set, so addJob can add to it before any load happens. setJobs always
     * replaces it with a fresh HashSet.
     */
    private Collection<Job> jobs = new HashSet<>();
    private SoftwareRegistry softwareRegistry;
    /**
     * Null until setClient is called.
     */
    transient JobSvcClient client;
    private final String source;

    public JobServiceClientImpl(String source) {
        this.source = source;
        client = null;
    }

    public void setClient(JobSvcClient client) {
        this.client = client;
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

    public String getSource() {
        return source;
    }

    /**
     * Derived from the client rather than stored, so it follows whichever client was set last.
     */
    @Override
    public URI getURI() {
        return client == null ? null : client.getServiceUri();
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public SoftwareRegistry getSoftwareRegistry() {
        return softwareRegistry;
    }

    public void setSoftwareRegistry(SoftwareRegistry softwareRegistry) {
        this.softwareRegistry = softwareRegistry;
    }

    @Override
    public Collection<String> getNews() {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public Collection<Software> getSoftware() {
        return software;
    }

    public void setSoftware(Collection<Software> software) {
        this.software = software;
    }

    @Override
    public Optional<Software> lookupSoftwareById(String softwareId) {
        return software.stream().filter( sw -> sw.getId().equals( softwareId ) ).findAny();
    }

    /**
     * Unlike the id lookup, this collects every software whose name equals the argument into a
     * list, which is empty when none match.
     */
    @Override
    public Collection<Software> lookupSoftwareByName(String softwareName) {
        return software.stream().filter( sw -> sw.getName().equals( softwareName ) ).collect( Collectors.toList() );
    }

    /**
     * needsUpdate decides from the current cached collection. A reload replaces that collection
     * with the raw collection the client decodes from "/runtimeInstances/". The returned view is
     * read-only and is backed by the collection cached at call time.
     */
    @Override
    public Collection<RuntimeInstance> getRuntimeInstances() {

        if( client.needsUpdate( runtimeInstances ) ) {
            setRuntimeInstances( client.get( "/runtimeInstances/", Collection.class ) );
        }
        return Collections.unmodifiableCollection( runtimeInstances );
    }

    /**
     * Goes through getRuntimeInstances, so it may trigger a reload first. Returns null, not an
     * empty Optional, when no id matches.
     */
    @Override
    public RuntimeInstance lookupRuntimeInstance(String runtimeInstanceId) {
        return getRuntimeInstances().stream().filter( 
                ri -> ri.getId()
                        .equals( runtimeInstanceId ) )
                .findAny()
                .orElse( null );
    }

    /**
     * Stores the given collection as is; unlike setJobs, it makes no copy.
     */
    public void setRuntimeInstances(Collection<RuntimeInstance> runtimeInstances) {
        this.runtimeInstances = runtimeInstances;
    }

    @Override
    public RuntimeInstance getRuntimeInstance(String id) {
        return lookupRuntimeInstance( id );
    }

    /**
     * An instance matches on any of three tests, tried in order: same software object, equal ids,
     * or equal names. So an instance whose software has a different id but the same name as sw is
     * still included. Results are collected into a set.
     */
    @Override
    public Collection<RuntimeInstance> findRuntimeInstancesFor(Software sw) {
        return getRuntimeInstances().stream().filter( entry -> 
                ( entry.getSoftware() == sw )
                        || ( entry.getSoftware().getId().equals( sw.getId() ) )
                        || ( entry.getSoftware().getName().equals( sw.getName() ) )
        ).collect( Collectors.toSet() );
    }

    /**
     * Same lazy refresh as getRuntimeInstances, on the path "jobs/". The loaded collection goes
     * through setJobs, which copies it.
     */
    @Override
    public Collection<Job> getJobs() {

        if( client.needsUpdate( jobs ) ) {
            setJobs( client.get( "jobs/", Collection.class ) );
        }
        return Collections.unmodifiableCollection( jobs );
    }

    /**
     * Both branches build a new HashSet, so the field is never null and never shares the caller's
     * collection.
     */
    public void setJobs(Collection<Job> jobs) {
        this.jobs = CollectionsHelper.isNotEmpty( jobs )
                ? new HashSet<>( jobs )
                : new HashSet<>();
    }

    @Override
    public Collection<Job> getCurrentJobs() {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    /**
     * Searches the possibly refreshed job set by id. A match that is only a link (a
     * JobClientProxy) is fetched in full through retrieveJobData, and any other match is returned
     * as held. The fetched job is not stored back, so a later call fetches it again. Returns null
     * when no job has the id.
     */
    @Override
    public Job getJob(String jobId) {
        for( Job job : getJobs() ) {
            if( job.getId()
                    .equals( jobId ) ) {
                if( job instanceof JobClientProxy ) {
                    return retrieveJobData( (JobClientProxy) job );
                }
                else {
                    return job;
                }
            }
        }
        return null;
    }

    /**
     * Builds a single query parameter, named by the EXPAND processing option, with the value 1.
     * For example, id "j7" yields a get on "jobs/j7" with that parameter.
     */
    private Job retrieveJobData(final JobClientProxy job) {
        Map<String, Object[]> queryParams = CollectionsHelper.newMap( 
                Pair.of( ResourceSerializer.ProcessingOptionType.EXPAND.getName(), new Object[]{ 1 } )
        );
        return client.get(
                "jobs/" + job.getId(), queryParams,
                Job.class
        );
    }

    /**
     * Always fetches the job fresh and returns the fetched status, whatever the cache holds. It
     * then reconciles the local set without calling getJobs: a cached JobClientImpl is updated in
     * place, so references already held to it stay the same object, and a cached job of any other
     * type is swapped for the fetched one. A job that is not already cached is not added.
     */
    @Override
    public String getJobStatus(String jobId) {

        JobClientImpl job = client.get( "/jobs/" + jobId, JobClientImpl.class );
        Optional<Job> existingJobData = jobs.stream().filter(
                existing -> Objects.equals( existing.getId(), jobId ) )
                .findAny();
        if( existingJobData.isPresent() ) {
            if( existingJobData.get() instanceof JobClientImpl ) {
                JobClientImpl jobData = (JobClientImpl) existingJobData.get();
                jobData.update( job );
            }
            else {
                jobs.remove( existingJobData.get() );
                jobs.add( job );
            }
        }
        return job.getStatus();

    }

    /**
     * The software's id forms the path "/software/<id>/jobs". The server's reply, not the
     * template, is what gets cached and returned.
     */
    @Override
    public Job addJob(Software software,
                      Map<String, String> commandArgs,
                      URI workingDir,
                      Map<String, String> env,
                      Duration executionTimeout,
                      Map<String, String> inputs) {

        Job jobTemplate = createJobTemplate( commandArgs, env, workingDir, executionTimeout, inputs );
        Job job = client.post(
                "/software/" + software.getId()
                        + "/jobs",
                jobTemplate,
                Job.class,
                new JobServiceSerializationConfig()
        );
        jobs.add( job );
        return job;
    }

    /**
     * Posts a minimal template that holds only the job's source and id plus the requested status.
     * pauseJob and cancelJob follow the same pattern. The returned Job is not put into the local
     * set.
     */
    @Override
    public Job startJob(Job job) {

        JobTemplateClientImpl postedJobData = createJobTemplate( job );
        postedJobData.setStatus( "started" );

        return client.post(
                "/jobs/" + job.getId() + "/start",
                postedJobData,
                Job.class,
                new JobServiceSerializationConfig()
        );

    }

    @Override
    public Job pauseJob(Job job) {

        JobTemplateClientImpl postedJobData = createJobTemplate( job );
        postedJobData.setStatus( "paused" );

        return client.post(
                "/jobs/" + job.getId() + "/pause",
                postedJobData,
                Job.class,
                new JobServiceSerializationConfig()
        );
    }

    @Override
    public Job cancelJob(Job job) {

        JobTemplateClientImpl postedJobData = createJobTemplate( job );
        postedJobData.setStatus( "cancelled" );

        return client.post(
                "/jobs/" + job.getId() + "/cancel",
                postedJobData,
                Job.class,
                new JobServiceSerializationConfig()
        );
    }

    /**
     * The template's source is "request-" followed by the ISO-8601 text of the current instant,
     * and its creation time is that same instant. Arguments are passed to the setters as given,
     * nulls included.
     */
    public static JobTemplateClientImpl createJobTemplate(Map<String, String> commandArgs,
                                                          Map<String, String> env,
                                                          URI workingDir,
                                                          Duration executionTimeout,
                                                          Map<String, String> inputs) {
        Instant now = Instant.now();
        JobTemplateClientImpl jobRequest = new JobTemplateClientImpl( "request-" + now );
        jobRequest.setCreationTime( now );
        jobRequest.setCommandArgs( commandArgs );
        jobRequest.setEnvironment( env );
        jobRequest.setWorkingDir( workingDir );
        jobRequest.setExecutionTimeout( executionTimeout );
        jobRequest.setInputs( inputs );
        return jobRequest;
    }

    /**
     * The job must be a ProxyLink or a JobClientImpl; any other Job type fails the cast with a
     * ClassCastException.
     */
    public static JobTemplateClientImpl createJobTemplate(Job job) {

        String source = (job instanceof ProxyLink)
                ? ((ProxyLink) job).getSource()
                : ((JobClientImpl) job).getSource();
        JobTemplateClientImpl jobTemplateClientImpl = new JobTemplateClientImpl( source );
        jobTemplateClientImpl.setId( job.getId() );
        return jobTemplateClientImpl;
    }

}
