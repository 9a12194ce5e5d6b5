package org.bradetia.process.applications;

import java.util.Collection;
import java.util.Set;

/** Describes one installation of an application that can run jobs: platform, status, licences and commands. */
public interface RuntimeDescriptor
{
    String getId();

    String getStatus();

    String getPlatform();

    Collection<String> getLicenseType();

    Collection<String> getApplicableFees();

    /** The names of the commands this runtime offers. */
    Set<String> getCommands();

    /** The command used when a job names none: the only command offered. */
    default String getDefaultCommand()
    {
        Set<String> commands = getCommands();
        // No command and several commands both throw, so a runtime offering more than one must
        // have its command named by the job.
        if (commands.size() != 1)
        {
            throw new IllegalStateException("runtime " + getId() + " has no default command among " + commands);
        }
        return commands.iterator().next();
    }
}
