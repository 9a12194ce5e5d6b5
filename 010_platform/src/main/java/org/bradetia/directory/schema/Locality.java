package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;

/** An X.500 locality entry. */
public interface Locality extends DirectoryEntry
{
}
