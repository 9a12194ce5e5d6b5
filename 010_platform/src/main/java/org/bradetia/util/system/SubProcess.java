/*
 * Starts a child process from a command array and connects each of its three streams either to the
 * JVM's own stream, when the caller passes System.in, System.out or System.err, or to a pipe that
 * a daemon pump thread serves. A daemon watcher thread waits for the child, kills it after an
 * optional timeout, waits for the output pumps and then completes the future inside the returned
 * SubProcessState. The watcher and the output pumps share that future, and whichever completes it
 * first decides the outcome, because CompletableFuture ignores later completions.
 */
package org.bradetia.util.system;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** Starts operating system processes with ProcessBuilder and watches them in the background. */
public final class SubProcess
{
    /**
     * Group 1 is the text between two double quotes, without the quotes; group 2 is any other run
     * of non-blanks, so a quote inside such a run stays part of it.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private SubProcess()
    {
    }

    /** Runs a command line (split at blanks, double quotes group) in the current folder. */
    public static SubProcessState runAsynchroneousProcess(Logger log, String name, String commandLine, String[] env,
            OutputStream out, OutputStream err, long timeoutMillis)
    {
        // No working directory means the JVM's current one, and no input closes the child's stdin
        // at once. Example: run "a b" c gives the three arguments run, a b and c.
        return runAsynchroneousProcess(log, name, splitCommandLine(commandLine), env, null, null, out, err, timeoutMillis);
    }

    /**
     * Starts {@code command}; env entries ("NAME=value") are added to the inherited environment, System.in/out/err
     * are inherited, other streams copied; a process still running after timeoutMillis (0 or less: none) is killed.
     */
    public static SubProcessState runAsynchroneousProcess(Logger log, String name, String[] command, String[] env,
            File workingDir, InputStream in, OutputStream out, OutputStream err, long timeoutMillis)
    {
        ProcessBuilder pb = new ProcessBuilder(command);
        if (workingDir != null)
        {
            pb.directory(workingDir);
        }
        if (env != null)
        {
            Map<String, String> environment = pb.environment();
            for (String entry : env)
            {
                int eq = entry.indexOf('=');
                // An entry with no '=' or a leading '=' (eq is -1 or 0) is skipped; only the first
                // '=' splits, so A=x=y sets A to x=y.
                if (eq > 0)
                {
                    environment.put(entry.substring(0, eq), entry.substring(eq + 1));
                }
            }
        }
        // Only the JVM's own stream object selects INHERIT; any other stream, including null, gets
        // a pipe that is served below.
        pb.redirectInput(in == System.in ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.PIPE);
        pb.redirectOutput(out == System.out ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.PIPE);
        pb.redirectError(err == System.err ? ProcessBuilder.Redirect.INHERIT : ProcessBuilder.Redirect.PIPE);

        CompletableFuture<Integer> exitCode = new CompletableFuture<>();
        Process process;
        try
        {
            log.info("starting process " + name + ": " + Arrays.toString(command));
            // An empty command array makes start throw IndexOutOfBoundsException, which is caught
            // as a RuntimeException and rethrown like an I/O failure.
            process = pb.start();
        }
        catch (IOException | RuntimeException ex)
        {
            log.error("cannot start process " + name, ex);
            throw new IllegalStateException("cannot start process " + name + ": " + Arrays.toString(command), ex);
        }
        List<Thread> copiers = new ArrayList<>();
        // The input pump stays out of copiers and gets no future, so the watcher does not wait for
        // it and its errors go unreported; closing its target gives the child end of input.
        if (in != null && in != System.in)
        {
            copy(name + "-in", in, process.getOutputStream(), true, null);
        }
        else if (in == null)
        {
            closeQuietly(process.getOutputStream());
        }
        // A null out still gets a pipe; the pump reads and drops the data, which keeps the child
        // from blocking on a full pipe buffer.
        if (out != System.out)
        {
            copiers.add(copy(name + "-out", process.getInputStream(), out, false, exitCode));
        }
        if (err != System.err)
        {
            copiers.add(copy(name + "-err", process.getErrorStream(), err, false, exitCode));
        }
        Thread watcher = new Thread(() -> watch(log, name, process, timeoutMillis, copiers, exitCode), name + "-watch");
        watcher.setDaemon(true);
        watcher.start();
        return new SubProcessState(name, process, exitCode);
    }

    private static void watch(Logger log, String name, Process process, long timeoutMillis, List<Thread> copiers,
            CompletableFuture<Integer> exitCode)
    {
        try
        {
            // A false result means the child still runs, so it is killed and the pumps are not
            // awaited.
            if (timeoutMillis > 0 && !process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS))
            {
                process.destroyForcibly();
                exitCode.completeExceptionally(new TimeoutException("process " + name + " killed after " + timeoutMillis + " ms"));
                return;
            }
            int code = process.waitFor();
            for (Thread t : copiers)
            {
                // The pumps are joined first so that a caller has the full output once
                // waitForExitCode returns. join(0) waits without limit; otherwise each pump gets
                // up to timeoutMillis, so 5000 ms allows up to 10000 ms for two pumps.
                t.join(timeoutMillis > 0 ? timeoutMillis : 0);
            }
            log.info("process " + name + " ended with exit code " + code);
            if (code == 0)
            {
                exitCode.complete(code);
            }
            else
            {
                exitCode.completeExceptionally(new IOException("process " + name + " ended with exit code " + code));
            }
        }
        catch (InterruptedException ex)
        {
            // Kills the child, fails the future with the interruption and sets the thread's
            // interrupt flag again.
            process.destroyForcibly();
            exitCode.completeExceptionally(ex);
            Thread.currentThread().interrupt();
        }
    }

    /** Copies in a daemon thread; a read or write error fails {@code failure} when given. */
    private static Thread copy(String threadName, InputStream from, OutputStream to, boolean closeTarget,
            CompletableFuture<Integer> failure)
    {
        Thread t = new Thread(() ->
        {
            try
            {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 only at end of stream. A null target is drained without writing,
                // and each chunk is flushed so the output shows up promptly.
                while ((n = from.read(buffer)) >= 0)
                {
                    if (to != null)
                    {
                        to.write(buffer, 0, n);
                        to.flush();
                    }
                }
            }
            catch (IOException ex)
            {
                if (failure != null)
                {
                    failure.completeExceptionally(ex);
                }
            }
            finally
            {
                // Only the child's stdin is closed here; output targets belong to the caller and
                // stay open.
                if (closeTarget)
                {
                    closeQuietly(to);
                }
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(OutputStream s)
    {
        try
        {
            s.close();
        }
        catch (IOException ignored)
        {
            // the process may already have ended
        }
    }

    static String[] splitCommandLine(String commandLine)
    {
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(commandLine);
        while (m.find())
        {
            // An empty quoted pair makes group 1 "", which is non-null, so it becomes an empty
            // argument; a blank line gives an empty array.
            tokens.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return tokens.toArray(new String[0]);
    }
}
