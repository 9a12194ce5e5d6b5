package org.bradetia.binding.erm;

/** ERM TransitionRestriction. */
public interface TransitionRestriction extends InformationObject
{
}
