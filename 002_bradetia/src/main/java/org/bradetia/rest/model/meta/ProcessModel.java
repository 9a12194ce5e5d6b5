/*
 * Groups a model's activities, flow bundles, parameters and participants under a name and version,
 * marks one activity as root by its id, and lets a single activity be fetched by id.
 */
package org.bradetia.rest.model.meta;

import java.util.Set;

import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Participant;

public interface ProcessModel
{
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ROOT_ACTITITY_ID = "rootActivityId";
    public static final String TRANSITIONS = "transitions";
    
    public String getName();
    public String getVersion();
    public String getDescription();
    public Set<IdefActivity> getActivities();
    public IdefActivity getActivity(String aId);
    public String getRootActivityId();
    public Set<Parameter> getParameters();
    public Set<IdefFlowBundle> getFlowBundles();
    public Set<Participant> getMechanisms();
}
