package org.bradetia.binding.erm;

/** A shipyard: the root object of an organization. */
public interface Shipyard extends InformationObject
{
}
