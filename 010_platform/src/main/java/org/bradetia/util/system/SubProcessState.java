package org.bradetia.util.system;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/** A started sub process and the outcome it will have. */
public class SubProcessState
{
    private final String name;
    private final Process process;
    private final CompletableFuture<Integer> exitCode;

    SubProcessState(String name, Process process, CompletableFuture<Integer> exitCode)
    {
        this.name = name;
        this.process = process;
        this.exitCode = exitCode;
    }

    /**
     * Waits for the process to end and returns its exit code (0). A non-zero exit code, a timeout or a failed
     * output copy ends in an ExecutionException whose cause tells which.
     */
    public int waitForExitCode() throws ExecutionException, InterruptedException
    {
        return exitCode.get();
    }

    /** Ends the process; {@link #waitForExitCode()} then fails with its exit code. */
    public void destroy()
    {
        process.destroy();
    }

    @Override
    public String toString()
    {
        return "SubProcess " + name + (process.isAlive() ? " running" : " ended");
    }
}
