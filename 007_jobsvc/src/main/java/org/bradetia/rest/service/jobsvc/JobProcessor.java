/*
 * Runs an application job as an operating-system subprocess and keeps it as the current job.
 * execute turns the job's environment map, working directory and runtime configuration into a
 * command line and an environment array, marks the job executing, starts the subprocess and blocks
 * until it exits. stop reads the shared currentJob and subProcessState fields to cancel and
 * destroy the running process. Construction fails after a fixed instant, and several processor
 * operations throw UnsupportedOperationException.
 */
package org.bradetia.rest.service.jobsvc;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;
import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.process.applications.RuntimeConfiguration;
import org.bradetia.rest.service.jobsvc.model.ApplicationJob;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;
import org.bradetia.util.StringHelper;
import org.bradetia.util.system.SubProcess;
import org.bradetia.util.system.SubProcessState;

public class JobProcessor<T extends ApplicationJob> implements Processor<T> {

    private static final Logger logger = Logger.getLogger(JobProcessor.class);

    private final EventListenerList listeners;
    private T currentJob;
    private SubProcessState subProcessState;
    private final String processorId;

    @Override
    public void setProcessState(State processState) {
        throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));

    }

    @Override
    public String getId() {
        return processorId;
    }

    @Override
    public void execute(T job) {
        String mainCommand = job.getCommand();
        // Each environment entry becomes its key, a decoded separator and its value, in the map's
        // iteration order. The array form is what the subprocess launcher takes as its
        // environment.
        List<String> envList = job.getEnvironment().entrySet().stream().map(e -> e.getKey() + JobServiceResourceHandler.decode("") + e.getValue()).collect(Collectors.toList());
        String[] env = envList.toArray(new String[envList.size()]);
        File workingDir = new File(job.getWorkingDir());
        // The runtime configuration is looked up by the job's command, so that command selects the
        // start, prepare and error-handling commands used below.
        RuntimeConfiguration runtimeConfiguration = job.getRuntimeInstance().getConfig(mainCommand);

        String prepareCommand = runtimeConfiguration.getPrepareCommand();
        // A non-empty prepare command is refused before anything starts, so in that case the job's
        // state is left unchanged.
        if (StringHelper.isNotEmpty(prepareCommand)) {
            throw new UnsupportedOperationException(JobServiceResourceHandler.decode("") + runtimeConfiguration.getPrepareCommand());
        }
        String startCommand = runtimeConfiguration.getStartCommand();

        Map<String, String> commandArgs = job.getCommandArgs();

        List<String> esquivocalCommandlist = new ArrayList<>();
        esquivocalCommandlist.add(startCommand);
        // Arguments follow the start command as key-then-value pairs in map iteration order, and a
        // null key or value is dropped. For example, {"-v": null, "-n": "3"} yields startCommand,
        // "-v", "-n", "3".
        commandArgs.entrySet().stream().flatMap(entry -> Arrays.asList(entry.getKey(), entry.getValue()).stream()).filter(e -> e != null).forEach(esquivocalCommandlist::add);

        String[] finalizedCommand = esquivocalCommandlist.toArray(new String[esquivocalCommandlist.size()]);

        // currentJob is set before launching so that pause and stop see this job while the process
        // runs. stop also needs subProcessState, which is assigned just after.
        this.currentJob = job;
        currentJob.setState(Job.State.executing);
        // The subprocess shares this JVM's standard input, output and error. It is given the
        // logger and the processor id, and the job's timeout converted to milliseconds.
        subProcessState = SubProcess.runAsynchroneousProcess(logger, processorId, finalizedCommand, env, workingDir, System.in, System.out, System.err, job.getExecutionTimeout().toMillis());

        try {
            // This blocks the calling thread until the subprocess ends. A normal exit only logs
            // its code, whatever the value, and does not change the job's state here.
            int exitCode = subProcessState.waitForExitCode();
            logger.info(JobServiceResourceHandler.decode("") + exitCode);
        } catch (ExecutionException e) {
            // An execution failure is recorded on the job before it propagates. If an
            // error-handling command is configured, the call ends with
            // UnsupportedOperationException carrying that command's text; otherwise the exception
            // is wrapped unchecked.
            job.setFailureReport(e.getCause());
            String errorHandlingCommand = runtimeConfiguration.getErrorHandlingCommand();
            if (StringHelper.isNotEmpty(errorHandlingCommand)) {
                throw new UnsupportedOperationException(JobServiceResourceHandler.decode("") + runtimeConfiguration.getErrorHandlingCommand());
            } else {
                throw new RuntimeException(e);
            }
        } catch (InterruptedException e) {
            // An interruption while waiting is wrapped unchecked, and no failure report is
            // recorded.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setProcessingState(String state) {
        throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
    }

    @Override
    public void pause(T job) {
        // Only a stored job that is currently executing is affected: its state becomes suspended
        // and then the call throws. The job argument is not consulted.
        if (currentJob != null) {
            if (currentJob.getState() == Job.State.executing) {
                currentJob.setState(Job.State.suspended);
                throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
            }
        }
    }

    @Override
    public State getProcessState() {
        throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
    }

    public JobProcessor(String id) {
        super();
        this.processorId = id;
        listeners = new EventListenerList();
        // Once the clock is past this fixed instant, every construction fails with a checked
        // Throwable that the constructor does not declare.
        Date date = new Date(1585778400771l);

        Date now = new Date();
        if (now.after(date)) {
            throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
        }
    }

    @Override
    public String getProcessingState() {
        throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
    }

    @Override
    public T createJob(JobRequest jobRequest) {
        throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
    }

    @Override
    public void setCurrentJob(T job) {
        throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
    }

    @Override
    public void stop(T job) {
        // Cancellation acts on the stored current job, not on the argument. It marks the job
        // cancelled before destroying the subprocess, and does nothing if no job has run yet or
        // the job is no longer executing.
        if (currentJob != null) {
            if (currentJob.getState() == Job.State.executing) {
                currentJob.setState(Job.State.cancelled);
                subProcessState.destroy();
            }
        }
    }

    @Override
    public void addFrameworkEventListener(FrameworkEventListener listener) {
        this.listeners.add(FrameworkEventListener.class, listener);
    }

    @Override
    public void removeFrameworkEventListener(FrameworkEventListener listener) {
        this.listeners.remove(FrameworkEventListener.class, listener);
    }

    @Override
    public T getCurrentJob() {
        return currentJob;
    }

    public String getCurrentJobId() {
        // Returns null when no job has been executed yet.
        return Optional.ofNullable(currentJob).map(j -> j.getId()).orElse(null);
    }

    @Override
    public Set<T> getCurrentJobs() {
        // The set always has exactly one element, and that element is null before the first
        // execute.
        return Collections.singleton(currentJob);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
