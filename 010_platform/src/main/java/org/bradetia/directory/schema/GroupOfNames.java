package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;

/** An X.500 group of names entry. */
public interface GroupOfNames extends DirectoryEntry
{
}
