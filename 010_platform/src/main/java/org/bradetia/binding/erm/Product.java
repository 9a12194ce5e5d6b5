package org.bradetia.binding.erm;

/** A product (e.g. a ship) whose structure is managed in a project. */
public interface Product extends InformationObject
{
}
