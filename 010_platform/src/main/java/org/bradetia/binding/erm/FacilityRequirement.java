package org.bradetia.binding.erm;

/** ERM FacilityRequirement. */
public interface FacilityRequirement extends InformationObject
{
}
