package org.bradetia.binding.erm;

/** ERM DocumentReference. */
public interface DocumentReference extends InformationObject
{
}
