package org.bradetia.binding.erm;

/** ERM ActivityDescription. */
public interface ActivityDescription extends InformationObject
{
}
