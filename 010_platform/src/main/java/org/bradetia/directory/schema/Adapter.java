/*
 * Describes a registered data source by its RCID, application and revisions, and ties it to a
 * project or an organization; getContext decides which of the two it belongs to.
 */
package org.bradetia.directory.schema;

import org.bradetia.directory.DirectoryEntry;
import org.bradetia.directory.DirectoryException;

/** A registered data source (publisher) of a context, identified by its RCID. */
public interface Adapter extends DirectoryEntry
{
    String getRCID() throws DirectoryException;

    String getDescription() throws DirectoryException;

    String getApplication() throws DirectoryException;

    String getApplicationRevision() throws DirectoryException;

    String getRevision() throws DirectoryException;

    AdapterType getAdapterType() throws DirectoryException;

    Project getProject() throws DirectoryException;

    Organization getOrganization() throws DirectoryException;

    String getDomainComponent() throws DirectoryException;

    default Context getContext()
    {
        Project project = getProject();
        // The project wins; the organization is used only when there is no project, and null comes
        // back when neither is set.
        return project != null ? project : getOrganization();
    }
}
