package org.bradetia.binding.erm;

/** Object that links to an entry of the X.500 directory. */
public interface X500EntryLink extends ErmObject
{
}
