package org.bradetia.binding.erm;

/** Parameter of a process. */
public interface Parameter extends InformationObject
{
}
