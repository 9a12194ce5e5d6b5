package org.bradetia.binding.erm;

/** ERM ResourceRequirement. */
public interface ResourceRequirement extends InformationObject
{
}
