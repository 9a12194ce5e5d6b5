package org.bradetia.rest.client.jobsvc;

import java.net.URI;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.ResourceSerializer;
import org.bradetia.rest.client.AbstractClient;
import org.bradetia.rest.client.AbstractClientObjectImpl;
import org.bradetia.rest.client.jobsvc.model.JobServiceClientImpl;
import org.bradetia.rest.model.jobsvc.Job;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.model.swreg.SoftwareRegistry;
import org.bradetia.util.CollectionsHelper;
import org.bradetia.util.reflect.GenericsHelper;
import org.glassfish.jersey.SslConfigurator;

/**
 * Client for one job service, caching the service data it fetched last.
 */
public class JobSvcClient extends AbstractClient<JobSvcClient> {
	private static final Logger log = Logger.getLogger(JobSvcClient.class);
	/**
	 * Together with JOB_SERVICE_VERSION this gives "/jobsvc/v1", the form the serializer's
	 * base-URI pattern expects.
	 */
	public static final String JOB_SERVICE_PATH_PREFIX = "/jobsvc/v";
	public static final String JOB_SERVICE_VERSION = "1";

	private JobServiceClientImpl jobServiceData;

	
	public static JobSvcClient getInstance(URI serviceURI, SslConfigurator sslConfigurator) {
		return AbstractClient.getInstance(JobSvcClient.class, serviceURI, sslConfigurator);
	}

	public JobSvcClient(URI serviceURI, SslConfigurator sslConfigurator) {
		super(serviceURI, JOB_SERVICE_PATH_PREFIX + JOB_SERVICE_VERSION, JobServiceDeserializationConfig.class, null,
				sslConfigurator);
		log.info("client created for JobSvc Service " + serviceURI);
		jobServiceData = null;
	}

	@Override
	public boolean needsUpdate(Object object) {
		boolean needsUpdate = super.needsUpdate(object);
		// Adds staleness of client objects to super's check. A collection is stale if any item is
		// stale; an empty one is not.
		if (!needsUpdate) {
			if (object instanceof AbstractClientObjectImpl) {
				needsUpdate = !((AbstractClientObjectImpl)object).isUpToDate();
			}
			if (object instanceof Collection && AbstractClientObjectImpl.class.isAssignableFrom(GenericsHelper.getItemType(object.getClass()))) {
				Collection<AbstractClientObjectImpl> objectCollection = ((Collection<AbstractClientObjectImpl>)object); 
				needsUpdate = objectCollection.stream().anyMatch(aco -> !aco.isUpToDate());
			}
		}
		return needsUpdate;
	}
	
	
	/**
	 * Fetches the service once and refetches only when needsUpdate reports the cached copy stale.
	 * checkActive runs before any fetch.
	 */
	public JobService getJobService() {
		checkActive();
		if (needsUpdate(jobServiceData)) {
			// get via expanded get (one level)
			jobServiceData = get("", CollectionsHelper.newMap(Pair.of(ResourceSerializer.ProcessingOptionType.EXPAND.getName(), new Object[] { 1 })),
					JobServiceClientImpl.class);
			// Links the fetched object and its source to this client before it is returned to
			// callers.
			jobServiceData.setClient(this);
			AbstractClient.associate(jobServiceData.getSource(), this);
			log.info(jobServiceData);
		}
		return jobServiceData;
	}

	/**
     * returns the software registry of the job service
     * @return the software registry model object
     */
	public SoftwareRegistry getSoftwareRegistry() {
		return getJobService().getSoftwareRegistry();
	}

	/**
	 * returns the software registered with the service
	 * @return the software obtained from calling get() on the corresponding service data
	 */
	public Collection<Software> getSoftware() {
		return getJobService().getSoftware();
	}
	
	/**
	 * returns the software registered with the service with a particular id
     * @param swId the software id of the registered SW
     * @return the software object found or null if not found
     */
	public Software getSoftware(String swId) {
		// Returns null when no software has that id.
		return (Software) getJobService().lookupSoftwareById(swId).orElse(null);
	}
	
    /**
     * adds a job to this job service
     * @param sw the software to run
     * @param commandArgs the command arguments to run the software
     * @param workingDir the working folder to run this job on
     * @param sysEnvEntries the system environment properties
     * @param executionTimeout the execution timeout
     * @param inputDataEntries the input data keys
     * @return a proxy job object
     */
	public Job addJob(Software sw,Map<String, String> commandArgs,
			URI workingDir, Map<String, String> sysEnvEntries,
            Duration executionTimeout,
            Map<String, String> inputDataEntries) {
		return getJobService().addJob(sw,
				commandArgs,
				workingDir,
			    sysEnvEntries,
			    executionTimeout,
			    inputDataEntries);
	}	
	
	public Job getJob(Job job) {
		// Fetches by id, so the given job must already carry one. All job operations refresh the
		// service via getJobService first.
		return getJobService().getJob(job.getId());
	}
	
	public Job startJob(Job job) {
		return getJobService().startJob(job);
	}

	public Job pauseJob(Job job) {
		return getJobService().pauseJob(job);
	}

	public Job cancelJob(Job job) {
		return getJobService().cancelJob(job);
	}
}
