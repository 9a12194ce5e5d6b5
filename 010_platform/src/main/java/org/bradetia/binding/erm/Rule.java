package org.bradetia.binding.erm;

/** ERM Rule. */
public interface Rule extends InformationObject
{
}
