package org.bradetia.binding.erm;

/** ERM ActivityInstance. */
public interface ActivityInstance extends InformationObject
{
}
