package org.bradetia.process;

import java.net.URI;
import java.time.Duration;
import java.util.Map;

import org.bradetia.process.applications.ApplicationDescriptor;

/** What a caller asks to run: an application command with its arguments, environment and inputs. */
public interface JobRequest
{
    String getUser();

    ApplicationDescriptor getApplication();

    String getCommand();

    Map<String, String> getCommandArgs();

    URI getWorkingDir();

    Map<String, String> getEnvironment();

    /**
     * A Duration, so the unit travels with the value.
     */
    Duration getExecutionTimeout();

    Map<String, String> getInputs();
}
