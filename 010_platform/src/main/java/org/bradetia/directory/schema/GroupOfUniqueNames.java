package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;

/** An X.500 group of unique names entry. */
public interface GroupOfUniqueNames extends DirectoryEntry
{
}
