package org.bradetia.directory;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.util.TimeStamp;

/** An entry of an information directory, named by its DBID below the directory's base entry. */
public interface DirectoryEntry extends ObjectInstance
{
    DBID getDBID() throws DirectoryException;

    InformationDirectory getInfoDir();

    String getCommonName() throws DirectoryException;

    TimeStamp getCreateTimestamp() throws DirectoryException;

    TimeStamp getModifyTimestamp() throws DirectoryException;

    boolean isRetired() throws DirectoryException;

    void setRetired(String newRCID, boolean retired) throws DirectoryException;

    /** The directory schema interface this entry implements (e.g. Organization for an organization entry). */
    default Class<?> getAPIClass()
    {
        // Walks the class, then its superclasses, and takes the first directly declared interface
        // that extends DirectoryEntry. Declaration order decides when a class implements several.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
        {
            for (Class<?> i : c.getInterfaces())
            {
                if (DirectoryEntry.class.isAssignableFrom(i) && i != DirectoryEntry.class)
                {
                    return i;
                }
            }
        }
        // Falls back to DirectoryEntry when no schema interface is found.
        return DirectoryEntry.class;
    }

    default String getAPIClassName()
    {
        return getAPIClass().getSimpleName();
    }
}
