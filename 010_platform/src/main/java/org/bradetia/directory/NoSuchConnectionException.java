package org.bradetia.directory;

/** Thrown when no directory connection matches a request. */
public class NoSuchConnectionException extends DirectoryException
{
    /**
     * A fixed serialVersionUID keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    public NoSuchConnectionException(String message)
    {
        super(message);
    }
}
