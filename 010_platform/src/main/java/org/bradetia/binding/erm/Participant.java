package org.bradetia.binding.erm;

/** Participant (mechanism) of a process. */
public interface Participant extends InformationObject
{
}
