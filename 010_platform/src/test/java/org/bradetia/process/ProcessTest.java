/*
 * Exercises ProcessingQueue, JobScheduler and LocalApplicationRegistry. It uses a job type with a
 * fixed id and priority, and a processor that records every job it runs and throws or cancels
 * depending on the job's id prefix. The queue tests cover priority before arrival order, refusal
 * of duplicate ids, and a cancel that only reaches waiting jobs. The scheduler tests check final
 * states, dates and failure reports, and that a job limit ends a scheduler thread. The registry
 * test reads JSON files and checks duplicate ids and a default command that cannot be chosen.
 */
package org.bradetia.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bradetia.directory.event.State;
import org.bradetia.framework.logic.FrameworkEventListener;
import org.bradetia.process.applications.LocalApplicationDescriptor;
import org.bradetia.process.applications.LocalApplicationRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Queue order and cancelling, scheduler outcomes, and the local application registry file. */
class ProcessTest
{
    static final class TestJob extends Job<String>
    {
        private final String id;

        TestJob(String id, long priority)
        {
            super(id + "-request");
            this.id = id;
            setPriority(priority);
        }

        @Override public String getId() { return id; }
    }

    /** Records the jobs it runs; a job whose id starts with "bad" throws, one starting with "stopped" is stopped, then throws as its killed process does. */
    static final class RecordingProcessor implements Processor<TestJob>
    {
        final List<String> ran = new ArrayList<>();

        public String getId() { return "recorder"; }
        public void execute(TestJob job)
        {
            // Setting executing first means the scheduler's later finished or failed state is a
            // visible change.
            job.setState(Job.State.executing);
            ran.add(job.getId());
            // The message embeds getData(), so the failure report shows which job's data failed.
            if (job.getId().startsWith("bad")) throw new IllegalStateException("broken " + job.getData());
            // The job is cancelled before the throw. JobScheduler keeps a cancelled state when a
            // job throws and still stores the exception as its failure report.
            if (job.getId().startsWith("stopped")) { stop(job); throw new IllegalStateException("killed"); }
        }
        public void pause(TestJob job) { job.setState(Job.State.suspended); }
        public void stop(TestJob job) { job.setState(Job.State.cancelled); }
        // job creation, current jobs, process states and listeners play no part in scheduling
        public TestJob getCurrentJob() { return null; }
        public Set<TestJob> getCurrentJobs() { return Set.of(); }
        public TestJob createJob(JobRequest request) { return null; }
        public void setCurrentJob(TestJob job) { }
        public State getProcessState() { return null; }
        public void setProcessState(State state) { }
        public String getProcessingState() { return null; }
        public void setProcessingState(String state) { }
        public void addFrameworkEventListener(FrameworkEventListener l) { }
        public void removeFrameworkEventListener(FrameworkEventListener l) { }
    }

    @Test
    void queueServesHighestPriorityFirstThenArrivalOrder() throws InterruptedException
    {
        ProcessingQueue<TestJob> queue = new ProcessingQueue<>("q");
        // enqueue returns 1 for a and 2 for b, then 1 again for urgent, which outranks both; the
        // number follows the place the job takes.
        assertEquals(1, queue.enqueue(new TestJob("a", 0)));
        assertEquals(2, queue.enqueue(new TestJob("b", 0)));
        assertEquals(1, queue.enqueue(new TestJob("urgent", 5)));
        // The total counts every enqueue, 3 here, whatever order the jobs are served in.
        assertEquals(3L, queue.getEnqueuedJobsTotal());
        assertEquals("urgent", queue.take().getId());
        assertEquals("a", queue.take().getId());
        // poll waits at most its argument and returns null once the queue is empty, as the next
        // line checks.
        assertEquals("b", queue.poll(10).getId());
        assertNull(queue.poll(10));
    }

    @Test
    void queueRefusesDuplicatesAndCancelsOnlyWaitingJobs() throws InterruptedException
    {
        ProcessingQueue<TestJob> queue = new ProcessingQueue<>("q");
        TestJob job = new TestJob("a", 0);
        queue.enqueue(job);
        assertEquals(Job.State.queued, job.getState());
        // A second job with the same id is refused with IllegalStateException, even with a
        // different priority.
        assertThrows(IllegalStateException.class, () -> queue.enqueue(new TestJob("a", 1)));
        // cancel returns the waiting job it removed and marks it aborted. A second cancel finds
        // nothing and returns null.
        assertSame(job, queue.cancel("a"));
        assertTrue(job.isAborted());
        assertNull(queue.cancel("a"));
        // A cancelled job can be queued again and is served as usual.
        queue.enqueue(job);
        assertSame(job, queue.take());
    }

    @Test
    void schedulerRunsJobsAndRecordsOutcome()
    {
        ProcessingQueue<TestJob> queue = new ProcessingQueue<>("q");
        RecordingProcessor processor = new RecordingProcessor();
        TestJob good = new TestJob("good", 0), bad = new TestJob("bad", 0), cancelled = new TestJob("gone", 0);
        TestJob stopped = new TestJob("stopped", 0);
        queue.enqueue(good);
        queue.enqueue(bad);
        queue.enqueue(cancelled);
        queue.enqueue(stopped);
        // "gone" is cancelled before the run, so it never reaches the processor and its start date
        // stays null.
        queue.cancel("gone");
        // maxJobs 0 means no limit. With waitMillis 0 and keepRunning false the scheduler polls
        // without waiting, so run returns on this thread once the queue is empty.
        new JobScheduler<>(queue, 0, 0, false, processor).run();
        assertEquals(List.of("good", "bad", "stopped"), processor.ran);
        // "stopped" threw, yet it stays cancelled because the scheduler does not overwrite a
        // cancelled state with failed.
        assertEquals(Job.State.cancelled, stopped.getState());
        assertEquals(Job.State.finished, good.getState());
        assertEquals("recorder", good.getProcessorId());
        // Both dates are set by the scheduler around execute, so the end date can never come
        // before the start date.
        assertTrue(!good.getEndDate().before(good.getStartDate()));
        assertTrue(bad.isFailed() && bad.getState() == Job.State.failed);
        assertEquals("broken bad-request", bad.getFailureReport().getMessage());
        assertNull(cancelled.getStartDate());
    }

    @Test
    void schedulerOnThreadStopsAfterMaxJobs() throws InterruptedException
    {
        ProcessingQueue<TestJob> queue = new ProcessingQueue<>("q");
        RecordingProcessor processor = new RecordingProcessor();
        // A job limit of 2 with waitMillis 0 and keepRunning true makes the scheduler block in
        // take() until jobs arrive, then stop after the second one.
        Thread thread = new Thread(new JobScheduler<>(queue, 2, 0, true, processor)::run);
        thread.start(); // waits for jobs to come
        queue.enqueue(new TestJob("one", 0));
        queue.enqueue(new TestJob("two", 0));
        // The 5000 ms bound turns a scheduler that never stops into a failed assertion instead of
        // a hanging test.
        thread.join(5000);
        assertTrue(!thread.isAlive(), "scheduler should stop after its 2 jobs");
        assertEquals(List.of("one", "two"), processor.ran);
    }

    @Test
    void localRegistryReadsApplicationsAndRejectsDuplicatesAndAmbiguousDefault(@TempDir Path dir) throws Exception
    {
        File file = Files.writeString(dir.resolve("apps.json"), "{\"applications\":[{\"id\":\"sim\",\"name\":\"Simulator\",\"platform\":\"linux\","
                + "\"status\":\"available\",\"licenseType\":[\"free\"],\"platforms\":[\"linux\",\"win\"],"
                + "\"commands\":[{\"command\":\"run\",\"startCommand\":\"/opt/sim/run\",\"prepareCommand\":null}]}]}").toFile();
        // The file holds one application with a single "run" command.
        LocalApplicationDescriptor sim = LocalApplicationRegistry.loadFrom(file).getApplications().iterator().next();
        assertEquals("Simulator", sim.getName());
        assertEquals("linux", sim.getPlatform());
        assertEquals(List.of("linux", "win"), new ArrayList<>(sim.getPlatforms()));
        // With only one command, that command is the default.
        assertEquals("run", sim.getDefaultCommand());
        assertEquals(List.of("run"), new ArrayList<>(sim.getCommands()));
        // Two entries share the id "a", so loadFrom itself throws.
        File dup = Files.writeString(dir.resolve("dup.json"), "{\"applications\":[{\"id\":\"a\",\"name\":\"A\"},{\"id\":\"a\",\"name\":\"B\"}]}").toFile();
        assertThrows(IllegalArgumentException.class, () -> LocalApplicationRegistry.loadFrom(dup));
        File two = Files.writeString(dir.resolve("two.json"), "{\"applications\":[{\"id\":\"a\",\"name\":\"A\",\"commands\":["
                + "{\"command\":\"x\",\"startCommand\":\"x\"},{\"command\":\"y\",\"startCommand\":\"y\"}]}]}").toFile();
        // Two commands load without error; the ambiguity shows only when the default is asked for.
        LocalApplicationDescriptor a = LocalApplicationRegistry.loadFrom(two).getApplications().iterator().next();
        assertThrows(IllegalStateException.class, a::getDefaultCommand);
    }
}
