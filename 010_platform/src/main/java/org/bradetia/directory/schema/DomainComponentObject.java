package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;

/** The domain component (dc=) base entry of a directory. */
public interface DomainComponentObject extends DirectoryEntry
{
    /**
     * The dc= value of the directory base; organizations return this value as their own domain
     * component.
     */
    String getDomainComponent() throws DirectoryException;
}
