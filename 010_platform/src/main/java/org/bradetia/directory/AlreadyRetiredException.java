package org.bradetia.directory;

/** Thrown when retiring an entry that is already retired. */
public class AlreadyRetiredException extends DirectoryException
{
    private static final long serialVersionUID = 1L;

    /**
     * This exception is unchecked, like every DirectoryException.
     */
    public AlreadyRetiredException(String message)
    {
        super(message);
    }
}
