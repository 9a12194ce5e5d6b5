package org.bradetia.binding;

/** An object id string or part that is not well formed. */
public class InvalidOIDException extends OIDException
{
    /**
     * Unchecked, since OIDException extends RuntimeException, so callers need not declare it.
     */
    public InvalidOIDException( String message )
    {
        super( message );
    }

    public InvalidOIDException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
