package org.bradetia.process;

import org.apache.log4j.Logger;

/** Takes jobs from a {@link ProcessingQueue} and runs them one after the other on a {@link Processor}. */
public class JobScheduler<T extends Job> implements Runnable
{
    private static final Logger log = Logger.getLogger(JobScheduler.class);

    private final ProcessingQueue<T> queue;
    private final int maxJobs;
    private final long waitMillis;
    private final boolean keepRunning;
    private final Processor<T> processor;

    /**
     * @param queue       where the jobs wait
     * @param maxJobs     how many jobs {@link #run()} runs before it returns; 0 for no limit
     * @param waitMillis  how long to wait for the next job; 0 waits without limit when keepRunning, else not at all
     * @param keepRunning true to go on waiting when no job came in time, false to return then
     * @param processor   what runs the jobs
     */
    public JobScheduler(ProcessingQueue<T> queue, int maxJobs, long waitMillis, boolean keepRunning, Processor<T> processor)
    {
        this.queue = queue;
        this.maxJobs = maxJobs;
        this.waitMillis = waitMillis;
        this.keepRunning = keepRunning;
        this.processor = processor;
    }

    /** Runs queued jobs until the job limit is reached, the queue stays empty (unless keepRunning) or the thread is interrupted. */
    @Override
    public void run()
    {
        int done = 0;
        try
        {
            while (maxJobs == 0 || done < maxJobs)
            {
                T job = keepRunning && waitMillis == 0 ? queue.take() : queue.poll(waitMillis);
                if (job == null)
                {
                    if (keepRunning)
                    {
                        continue;
                    }
                    break;
                }
                runJob(job);
                done++;
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            log.info("scheduler of queue " + queue.getId() + " interrupted after " + done + " jobs");
        }
    }

    /** Runs one job: a job that throws ends failed with the error as its report, else finished; a job cancelled meanwhile stays cancelled. */
    private void runJob(T job)
    {
        job.setProcessor(processor);
        job.setStartDate();
        try
        {
            processor.execute(job);
            if (job.getState() != Job.State.cancelled)
            {
                job.setState(Job.State.finished);
            }
        }
        catch (RuntimeException e)
        {
            log.error("job " + job.getId() + " failed on processor " + processor.getId(), e);
            if (job.getFailureReport() == null)
            {
                job.setFailureReport(e);
            }
            if (job.getState() != Job.State.cancelled)
            {
                job.setState(Job.State.failed);
            }
        }
        finally
        {
            job.setEndDate();
        }
    }
}
