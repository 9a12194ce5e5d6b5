/*
 * A transition whose both ends are narrowed to activities, carrying a name, description, condition
 * text and its set of parameters.
 */
package org.bradetia.rest.model.meta;

import java.util.Set;

import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Transition;

public interface IdefFlowBundle extends Transition
{
    public String getName();
    public String getDescription();
    public String getCondition();
    
    @Override
    public IdefActivity getFrom();
    
    @Override
    public IdefActivity getTo();
    
    Set<Parameter> getParameters();
}
