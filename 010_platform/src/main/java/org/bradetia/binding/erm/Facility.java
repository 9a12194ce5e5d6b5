package org.bradetia.binding.erm;

/** ERM Facility. */
public interface Facility extends InformationObject
{
}
