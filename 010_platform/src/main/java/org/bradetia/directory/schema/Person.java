package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;

/** An X.500 person entry. */
public interface Person extends DirectoryEntry
{
}
