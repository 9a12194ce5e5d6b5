package org.bradetia.binding.erm;

/** ERM ParameterCharacteristic. */
public interface ParameterCharacteristic extends InformationObject
{
}
