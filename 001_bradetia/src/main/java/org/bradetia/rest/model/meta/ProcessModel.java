/*
 * A process model built from activities, flow bundles, parameters and mechanisms, with one root
 * activity resolved by id.
 */
package org.bradetia.rest.model.meta;

import java.util.Set;

import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Participant;

public interface ProcessModel {
	/**
	 * String keys for the model's named properties.
	 */
	String NAME = "name";
	String DESCRIPTION = "description";
	String ROOT_ACTITITY_ID = "rootActivityId";
	String TRANSITIONS = "transitions";

	/**
	 * Resolves the root through getActivity. The root id must therefore name one of the model's
	 * activities for a root to be found.
	 */
	default IdefActivity getRootActivity() {
		return getActivity(getRootActivityId());
	}

	String getRootActivityId();

	IdefActivity getActivity(String activityId);

	Set<IdefActivity> getActivities();

	Set<IdefFlowBundle> getFlowBundles();

	Set<Parameter> getParameters();

	String getVersion();

	Set<Participant> getMechanisms();

	String getDescription();

	String getName();
}
