package org.bradetia.process;

import java.util.Collections;
import java.util.Set;

import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;

/** Something that executes jobs of type T (a local program, a remote job service, ...). */
public interface Processor<T>
{
    String getId();

    void execute(T job);

    void pause(T job);

    void stop(T job);

    T getCurrentJob();

    void setCurrentJob(T job);

    /** The jobs this processor is working on: by default its current job, if any. */
    default Set<T> getCurrentJobs()
    {
        T job = getCurrentJob();
        return job == null ? Collections.emptySet() : Collections.singleton(job);
    }

    /** Builds a job for the request; processors that only run jobs built elsewhere refuse. */
    default T createJob(JobRequest request)
    {
        throw new UnsupportedOperationException("processor " + getId() + " does not create jobs");
    }

    State getProcessState();

    void setProcessState(State state);

    String getProcessingState();

    void setProcessingState(String state);

    void addFrameworkEventListener(FrameworkEventListener listener);

    void removeFrameworkEventListener(FrameworkEventListener listener);
}
