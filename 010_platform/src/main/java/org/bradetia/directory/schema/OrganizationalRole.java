package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;

/** An X.500 organizational role entry. */
public interface OrganizationalRole extends DirectoryEntry
{
}
