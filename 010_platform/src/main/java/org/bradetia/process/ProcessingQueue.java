package org.bradetia.process;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Jobs waiting to run: highest priority first, then in the order they came; a job is queued once at a time. */
public class ProcessingQueue<T extends Job>
{
    private final String id;
    private final PriorityBlockingQueue<Entry<T>> entries;
    private final Map<String, Entry<T>> byJobId;
    private final AtomicLong enqueuedTotal;

    public ProcessingQueue(String id)
    {
        this.id = id;
        // Negated priority puts higher first, and the sequence breaks ties in arrival order:
        // priorities 5, 5, 9 queued in that order run as 9, first 5, second 5. Long.MIN_VALUE does
        // not change sign when negated, so it sorts first. Priority is read at comparison time, so
        // set it before enqueueing.
        this.entries = new PriorityBlockingQueue<>(11, Comparator.<Entry<T>> comparingLong(e -> -e.job.getPriority())
                .thenComparingLong(e -> e.sequence));
        // A plain HashMap, only touched inside methods synchronized on this queue.
        this.byJobId = new HashMap<>();
        this.enqueuedTotal = new AtomicLong();
    }

    public String getId()
    {
        return id;
    }

    /**
     * Queues the job and marks it queued.
     *
     * @return the job's place in the queue, 1 being the next to run
     */
    public synchronized int enqueue(T job)
    {
        // A job id can be queued only once until it is taken or cancelled.
        if (byJobId.containsKey(job.getId()))
        {
            throw new IllegalStateException("job " + job.getId() + " is already queued in " + id);
        }
        Entry<T> entry = new Entry<>(job, enqueuedTotal.getAndIncrement());
        job.setState(Job.State.queued);
        byJobId.put(job.getId(), entry);
        entries.add(entry);
        int place = 0;
        // Counts entries ordered at or before the new one, itself included, so a job in an empty
        // queue gets place 1.
        for (Entry<T> other : entries)
        {
            if (entries.comparator().compare(other, entry) <= 0)
            {
                place++;
            }
        }
        return place;
    }

    /** How many jobs were ever queued here. */
    public long getEnqueuedJobsTotal()
    {
        return enqueuedTotal.get();
    }

    /** Removes the job with this id from the queue and marks it cancelled; null if it is not waiting here. */
    public synchronized T cancel(String jobId)
    {
        Entry<T> entry = byJobId.remove(jobId);
        if (entry == null)
        {
            return null;
        }
        // If take or poll already pulled the entry, removing it does nothing, and taken then
        // returns null because the id is gone.
        entries.remove(entry);
        entry.job.setState(Job.State.cancelled);
        return entry.job;
    }

    /** The next job, waiting for one as long as it takes. */
    public T take() throws InterruptedException
    {
        T job;
        do
        {
            // Skips entries whose job was cancelled between leaving the queue and being claimed.
            job = taken(entries.take());
        }
        while (job == null);
        return job;
    }

    /** The next job, or null if none came within the timeout. */
    public T poll(long timeoutMillis) throws InterruptedException
    {
        Entry<T> entry;
        // Each retry waits the full timeout again, so the total wait can exceed timeoutMillis.
        while ((entry = entries.poll(timeoutMillis, TimeUnit.MILLISECONDS)) != null)
        {
            T job = taken(entry);
            if (job != null)
            {
                return job;
            }
        }
        return null;
    }

    /** The entry's job, or null if it was cancelled while being taken. */
    private synchronized T taken(Entry<T> entry)
    {
        // Removes only if the id still maps to this exact entry, so a stale entry cannot claim a
        // job that was requeued under the same id.
        return byJobId.remove(entry.job.getId(), entry) ? entry.job : null;
    }

    private static final class Entry<T extends Job>
    {
        private final T job;
        private final long sequence;

        private Entry(T job, long sequence)
        {
            this.job = job;
            this.sequence = sequence;
        }
    }
}
