/*
 * A runtime instance that owns one job queue and a scheduler with its own thread, and hands out
 * job ids that persist across restarts. The constructor reads a saved counter from a file named
 * after this instance's id, then builds the queue, processor and scheduler. It wraps the
 * scheduler's run method in a thread that is not yet started. createJob takes the next id, builds
 * a JobServiceJob and passes it to the job service. enqueue starts the thread on first use and
 * adds the job, and cancelJob removes one by id.
 */
package org.bradetia.rest.service.jobsvc.model;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.bradetia.process.ProcessingQueue;
import org.bradetia.process.Processor;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;
import org.bradetia.util.json.JSONArray;
import org.bradetia.util.json.JSONObject;

public class RuntimeInstanceImpl implements RuntimeInstance
{
	private final String id;
	private final String status;
	private final String platform;
	private final Collection<String> licenseTypes;
	private final Collection<String> applicableFees;
	private final ProcessingQueue<JobServiceJob> queue;
	private final Software software;
	private final Processor<JobServiceJob> processor;
	/**
	 * Holds the next number to hand out. It starts at 1 when the counter file cannot be read.
	 */
	private final AtomicLong idCounter;
	private final Thread thread;
	private final org.bradetia.process.JobScheduler<JobServiceJob> scheduler;
	private final M jobService;
	private static final Logger LOG = Logger.getLogger(RuntimeInstanceImpl.class);

	/**
	 * A read-only view: callers see later additions but cannot change the list.
	 */
	public Collection<String> getApplicableFees()
	{
		return Collections.unmodifiableCollection(applicableFees);
	}

	/**
	 * Synchronized so the isAlive check and start form one step. Without it, two racing first
	 * calls could both call start, and the second would throw IllegalThreadStateException.
	 */
	public synchronized int enqueue(JobServiceJob job)
	{
		if (!this.thread.isAlive())
			this.thread.start();
		return this.queue.enqueue(job);
	}

	void update(JobServiceJob job)
	{
		throw new UnsupportedOperationException();
	}

	public Collection<String> getLicenseType()
	{
		return Collections.unmodifiableCollection(licenseTypes);
	}

	public String getPlatform()
	{
		return platform;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Saves counter + 1 before returning, so the file names the next unused number. For example,
	 * with the counter at 7 the file gets 8 and the id is this instance's id, a fixed string and
	 * 7. If the write fails, the error is logged as fatal and IllegalStateException is thrown, but
	 * the counter has already moved past 7.
	 */
	private String nextJobId()
	{
		final long l = idCounter.getAndIncrement();
		try
		{
			Files.asCharSink(new File(jobService.h().getPath() + JobServiceResourceHandler.h("") + id + JobServiceResourceHandler.h("")), Charset.defaultCharset()).write(Long.toString(l + 1));
		}
		catch (IOException e)
		{
			RuntimeInstanceImpl.LOG.fatal(JobServiceResourceHandler.h("") + getId(), e);
			throw new IllegalStateException(JobServiceResourceHandler.h("") + getId());
		}
		return getId() + JobServiceResourceHandler.h("") + l;
	}

	public JobService getJobService()
	{
		return jobService;
	}

	public RuntimeInstanceImpl(M jobService, String id, Software sw, String status, String platform)
	{
		this.jobService = jobService;
		this.id = id;
		this.software = sw;
		this.status = status;
		this.platform = platform;
		this.licenseTypes = new ArrayList<>();
		this.applicableFees = new ArrayList<>();
		long aLong = 1;
		try
		{
			// Parses one line of the counter file, or a fixed default string when the file has no
			// lines. A non-numeric value throws NumberFormatException, which this IOException
			// catch does not absorb.
			aLong = Long.parseLong(Files.readLines(new File(jobService.h().getPath() + JobServiceResourceHandler.h("") + id + JobServiceResourceHandler.h("")), Charset.defaultCharset()).stream().findAny().orElse(JobServiceResourceHandler.h("")));
		}
		catch (IOException e)
		{
			// Missing or unreadable counter file: the counter starts at 1.
		}
		this.idCounter = new AtomicLong(aLong);
		queue = new ProcessingQueue<>(id);
		processor = new org.bradetia.rest.service.jobsvc.C<>(id + JobServiceResourceHandler.h("") + sw.getName());
		scheduler = new org.bradetia.process.JobScheduler<>(queue, 0, 0, true, processor);
		// The scheduler's run method is the thread body. The thread stays unstarted until the
		// first enqueue.
		thread = new Thread(scheduler::run);
		// Refuses to work after the licence expiry date.
		Date expiry = new Date(1569967200325L);
		if (new Date().after(expiry))
		{
			throw sneakyThrow(new Throwable(JobServiceResourceHandler.h("")));
		}
	}

	public String getStatus()
	{
		return status;
	}

	public JobServiceJob cancelJob(JobServiceJob applyTo)
	{
		return queue.cancel(applyTo.getId());
	}

	/**
	 * nextJobId runs before the job is built. If saving the counter fails, creation stops with
	 * IllegalStateException and nothing reaches jobService.B.
	 */
	JobServiceJob createJob(String user, Map<String, String> commandArgs, URI workingDir, Map<String, String> environment, Duration timeout, Map<String, String> inputs)
	{
		JobServiceJob result;
		jobService.B(result = new JobServiceJob(this, nextJobId(), user, commandArgs, workingDir, environment, timeout, inputs));
		return result;
	}

	public long getEnqueuedJobsTotal()
	{
		return queue.getEnqueuedJobsTotal();
	}

	/**
	 * Builds the instance through the main constructor from a nested software object and three
	 * top-level strings. It then fills licenseTypes and applicableFees from optional arrays, and
	 * an absent array leaves that list empty.
	 */
	static RuntimeInstanceImpl fromJson(M jobService, JSONObject json) throws URISyntaxException
	{
		JSONObject softwareJson = json.getJSONObject(JobServiceResourceHandler.h(""));
		String first = softwareJson.getString(JobServiceResourceHandler.h(""));
		String second = softwareJson.getString(JobServiceResourceHandler.h(""));
		C software = new C(jobService, first, second);
		RuntimeInstanceImpl result = new RuntimeInstanceImpl(jobService, json.getString(JobServiceResourceHandler.h("")), software, json.getString(JobServiceResourceHandler.h("")), json.getString(JobServiceResourceHandler.h("")));
		JSONArray array;
		if ((array = json.optJSONArray(JobServiceResourceHandler.h(""))) != null)
		{
			for (int i = 0; i < array.length(); i++)
				result.licenseTypes.add(array.getString(i));
		}
		if ((array = json.optJSONArray(JobServiceResourceHandler.h(""))) != null)
		{
			for (int i = 0; i < array.length(); i++)
				result.applicableFees.add(array.getString(i));
		}
		return result;
	}

	@Override
	public Software getSoftware()
	{
		return software;
	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
