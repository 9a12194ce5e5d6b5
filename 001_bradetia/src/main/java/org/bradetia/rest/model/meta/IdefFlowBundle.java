/*
 * A transition whose endpoints narrow covariantly to IdefActivity. It adds a name, the parameters
 * it carries, a condition and a description.
 */
package org.bradetia.rest.model.meta;

import java.util.Set;

import org.bradetia.binding.erm.Parameter;
import org.bradetia.binding.erm.Transition;

public interface IdefFlowBundle extends Transition {

	@Override
	IdefActivity getFrom();

	@Override
	IdefActivity getTo();

	String getName();

	Set<Parameter> getParameters();

	String getCondition();

	String getDescription();
}
