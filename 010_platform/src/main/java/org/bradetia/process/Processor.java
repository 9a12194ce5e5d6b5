package org.bradetia.process;

import java.util.Set;

import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;

/** Something that executes jobs of type T (a local program, a remote job service, ...). */
public interface Processor<T>
{
    String getId();

    /**
     * JobScheduler treats a RuntimeException from execute as failure of the job and records it as
     * the report.
     */
    void execute(T job);

    void pause(T job);

    void stop(T job);

    T getCurrentJob();

    void setCurrentJob(T job);

    /** The jobs this processor is working on. */
    Set<T> getCurrentJobs();

    /** Builds a job for the request. */
    T createJob(JobRequest request);

    State getProcessState();

    void setProcessState(State state);

    String getProcessingState();

    void setProcessingState(String state);

    void addFrameworkEventListener(FrameworkEventListener listener);

    void removeFrameworkEventListener(FrameworkEventListener listener);
}
