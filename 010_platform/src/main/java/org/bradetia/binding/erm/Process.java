package org.bradetia.binding.erm;

/** ERM Process. */
public interface Process extends InformationObject
{
}
