package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;

/** The entry grouping the adapters of a project. */
public interface ProjectAdapters extends DirectoryEntry
{
}
