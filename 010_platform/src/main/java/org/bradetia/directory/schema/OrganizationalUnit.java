package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;

/** An X.500 organizational unit entry. */
public interface OrganizationalUnit extends DirectoryEntry
{
}
