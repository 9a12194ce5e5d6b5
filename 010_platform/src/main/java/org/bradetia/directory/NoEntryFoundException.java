package org.bradetia.directory;

/** Thrown when a looked-up directory entry does not exist. */
public class NoEntryFoundException extends DirectoryException
{
    /**
     * A fixed serialVersionUID keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    public NoEntryFoundException(String message)
    {
        super(message);
    }
}
