package org.bradetia.process;

import java.io.Serializable;
import java.util.Date;

/** A unit of work handed to a {@link Processor}, carrying its request data, state, priority and run times. */
public abstract class Job<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Life cycle of a job. */
    public enum State
    {
        created, queued, executing, suspended, cancelled, finished, failed
    }

    private final T data;
    private State state;
    /**
     * 0 until set. Jobs of equal priority run in arrival order.
     */
    private long priority;
    private Date startDate;
    private Date endDate;
    private Throwable failureReport;
    /**
     * Not serialized, so a deserialized job has no processor and getProcessorId returns null.
     */
    private transient Processor<?> processor;

    protected Job()
    {
        this(null);
    }

    protected Job(T data)
    {
        this.data = data;
        // Every job starts in state created, with or without data.
        this.state = State.created;
    }

    public abstract String getId();

    public T getData()
    {
        return data;
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
    }

    /** Jobs of higher priority leave a {@link ProcessingQueue} first. */
    public long getPriority()
    {
        return priority;
    }

    public void setPriority(long priority)
    {
        this.priority = priority;
    }

    public Date getStartDate()
    {
        return startDate;
    }

    /** Marks the job as started now. */
    public void setStartDate()
    {
        this.startDate = new Date();
    }

    public Date getEndDate()
    {
        return endDate;
    }

    /** Marks the job as ended now. */
    public void setEndDate()
    {
        this.endDate = new Date();
    }

    public boolean isAborted()
    {
        return state == State.cancelled;
    }

    public boolean isFailed()
    {
        // A failure report counts even when the state says otherwise, such as finished.
        return state == State.failed || failureReport != null;
    }

    public Throwable getFailureReport()
    {
        return failureReport;
    }

    public void setFailureReport(Throwable failureReport)
    {
        this.failureReport = failureReport;
    }

    public Processor<?> getProcessor()
    {
        return processor;
    }

    public void setProcessor(Processor<?> processor)
    {
        this.processor = processor;
    }

    /** The id of the processor the job was handed to, or null. */
    public String getProcessorId()
    {
        return processor == null ? null : processor.getId();
    }
}
