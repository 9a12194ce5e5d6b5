package org.bradetia.directory;

/** Failure of an operation on an information directory. */
public class DirectoryException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * This exception is unchecked, so the throws clauses on directory methods are not enforced.
     */
    public DirectoryException(String message)
    {
        super(message);
    }

    public DirectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
