/*
 * An activity in a process template. It has input and output flows and controls as parameters,
 * mechanisms as participants, links to incoming and outgoing activities, and a parent activity.
 */
package org.bradetia.rest.model.meta;

import java.util.List;

import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Participant;
import org.bradetia.binding.erm.ProcessTemplate;

public interface IdefActivity extends ProcessTemplate {

	List<Parameter> getInputFlows();

	List<Parameter> getOutputFlows();

	List<IdefActivity> getOutgoingActivities();

	List<IdefActivity> getIncomingActivities();

	List<Parameter> getControls();

	List<Participant> getMechanisms();

	@Override
	String getCommonName();

	String getPathName();

	String getDescription();

	String getName();

	IdefActivity getParentActivity();

}
