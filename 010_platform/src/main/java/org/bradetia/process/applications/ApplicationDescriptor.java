package org.bradetia.process.applications;

import java.util.Set;

/** Describes an application: what it is, who made it, what it does and where it runs. */
public interface ApplicationDescriptor
{
    String getId();

    String getName();

    String getVersion();

    String getOriginator();

    String getDistribution();

    String getFunctionalDescription();

    /**
     * The set-valued fields. LocalApplicationDescriptor returns an empty set when a field is
     * absent.
     */
    Set<String> getFunctionalScope();

    Set<String> getSupportedTasks();

    Set<String> getInformationReferences();

    Set<String> getInterfaces();

    Set<String> getDocumentation();

    Set<String> getPlatforms();
}
