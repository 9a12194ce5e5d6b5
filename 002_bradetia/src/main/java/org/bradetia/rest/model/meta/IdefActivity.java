/*
 * Describes one activity of a process template: its names and description, the activities linked
 * before and after it, its parameters split into input flows, controls and outputs, and its
 * participants as mechanisms.
 */
package org.bradetia.rest.model.meta;

import java.util.List;

import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.ProcessTemplate;

public interface IdefActivity extends ProcessTemplate
{
    @Override
    public String getCommonName();
    public String getName();
    public String getPathName();
    public String getDescription();
    
    public List<IdefActivity> getIncomingActivities();
    public List<IdefActivity> getOutgoingActivities();
    
    public List<Parameter> getInputFlows();
    public List<Parameter> getControls();
    public List<Parameter> getOutputFlows();
    
    public List<Participant> getMechanisms();
}
