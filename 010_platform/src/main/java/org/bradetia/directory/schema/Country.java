package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;

/** An X.500 country entry. */
public interface Country extends DirectoryEntry
{
}
