package org.bradetia.binding.erm;

/** A ship: the root product of a project. */
public interface Ship extends Product
{
}
