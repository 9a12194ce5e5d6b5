/*
 * Describes a registered software package: its identity and version, the tasks it supports,
 * descriptive lists such as scope, references, interfaces, documentation and platforms, and its
 * runtime instances, which are marked java.beans.Transient.
 */
package org.bradetia.rest.model.swreg;

import java.beans.Transient;
import java.util.Collection;

import org.bradetia.rest.model.jobsvc.RuntimeInstance;

public interface Software
{
    String getId();
    String getName();
    
    Collection<String> getSupportedTasks();

    @Transient
    Collection<RuntimeInstance> getRuntimeInstances();

    public String getVersion();
    public String getOriginator();
    public String getDistribution();
    public Collection<String> getFunctionalScope();
    String getFunctionalDescription();
    Collection<String> getInformationReferences();
    
    
    public Collection<String> getInterfaces();
    
    
    
    public Collection<String> getDocumentation();
    
    public Collection<String> getPlatforms();
}
