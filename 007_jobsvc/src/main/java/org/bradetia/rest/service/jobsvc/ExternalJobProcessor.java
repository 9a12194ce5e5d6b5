/*
 * Runs a job as an external operating-system process and tracks it as the current job. execute
 * turns the job's argument map into a command array and its environment map into KEY=VALUE
 * strings, records the job as current, marks it executing, launches it through SubProcess and
 * blocks until an exit code arrives. stop relies on the currentJob and processState fields that
 * execute sets, and acts only while that job is executing. Framework listeners are kept in an
 * EventListenerList.
 */
package org.bradetia.rest.service.jobsvc;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.Job;
import org.bradetia.process.Processor;
import org.bradetia.rest.service.jobsvc.model.JobServerImpl;
import org.bradetia.util.system.SubProcess;
import org.bradetia.util.system.SubProcessState;

public class ExternalJobProcessor<T extends JobServerImpl> implements Processor<T> {

    private static final Logger log = Logger.getLogger(ExternalJobProcessor.class);

    private final String id;
    private final EventListenerList listeners;
    /**
     * Set by execute and not cleared here, so it still holds the last job after the process ends.
     */
    private T currentJob;
    /**
     * Handle to the launched process, assigned in execute and used by stop to destroy it.
     */
    private SubProcessState processState;

    public ExternalJobProcessor(String id) {
        this.id = id;
        this.listeners = new EventListenerList();
    }

    public String getId() {
        return id;
    }

    public void setProcessingState(String state) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getProcessingState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setProcessState(State state) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public State getProcessState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setCurrentJob(T job) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getCurrentJobId() {
        // Yields null until a job has been executed, else that job's id.
        return Optional.ofNullable(currentJob).map(Job::getId).orElse(null);
    }

    @Override
    public void execute(T job) {
        // command line is built from the key/value pairs in order, skipping null parts
        Map<String, String> commandArgs = job.getCommandArgs();
        // Example: entries "-v"=null then "run"="x.sh" give ["-v", "run", "x.sh"], since each
        // entry adds its key then its value. The order is the map's iteration order.
        List<String> args = commandArgs.entrySet()
                .stream()
                .flatMap(e -> Arrays.asList(e.getKey(), e.getValue()).stream())
                .filter(s -> s != null)
                .collect(Collectors.toList());
        String[] cmdArray = args.toArray(new String[args.size()]);
        
        Map<String, String> environment = job.getEnvironment();
        // A null value becomes the text "null" through string concatenation.
        List<String> envVars = environment.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.toList());
        String[] env = envVars.toArray(new String[envVars.size()]);

        File workingDir = new File(job.getWorkingDir());

        // The job is recorded before launch so stop can find it while this call blocks on the exit
        // code.
        currentJob = job;
        currentJob.setState(Job.State.executing);
        processState = SubProcess.runAsynchroneousProcess(log, id, cmdArray, env, workingDir, System.in, System.out, System.err, job.getExecutionTimeout().toMillis());
        try {
            // The exit code is only logged, so a nonzero code does not fail the job here.
            int exitCode = processState.waitForExitCode();
            log.info("exit code=" + exitCode);
        } catch (ExecutionException ex) {
            // The underlying cause is stored on the job before it is rethrown unchecked.
            job.setFailureReport(ex.getCause());
            throw new RuntimeException(ex);
        } catch (InterruptedException ex) {
            // No failure report is set on the job for an interruption.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void pause(T job) {
        if (currentJob != null && currentJob.getState() == Job.State.executing) {
            currentJob.setState(Job.State.suspended);
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    @Override
    public void stop(T job) {
        // The job argument is not consulted: only the current job is cancelled, and only while it
        // is executing.
        if (currentJob != null && currentJob.getState() == Job.State.executing) {
            currentJob.setState(Job.State.cancelled);
            processState.destroy();
        }
    }

    @Override
    public T getCurrentJob() {
        return currentJob;
    }

    public void addFrameworkEventListener(FrameworkEventListener listener) {
        // Listeners are stored under the FrameworkEventListener class key, and removal uses the
        // same key.
        listeners.add(FrameworkEventListener.class, listener);
    }

    public void removeFrameworkEventListener(FrameworkEventListener listener) {
        listeners.remove(FrameworkEventListener.class, listener);
    }

}
