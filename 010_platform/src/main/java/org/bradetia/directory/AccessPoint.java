package org.bradetia.directory;

/** A source of objects and events in a context, identified by its RCID. */
public interface AccessPoint
{
    /**
     * Only getRCID, getName and getRevision declare DirectoryException; the other getters declare
     * none.
     */
    String getRCID() throws DirectoryException;

    String getName() throws DirectoryException;

    String getDescription();

    String getRevision() throws DirectoryException;

    String getApplication();

    String getApplicationRevision();

    String getContextName();

    String getProjectName();

    String getOrganizationName();
}
