/*
 * Unchecked base exception for object id errors, carrying a message and an optional cause.
 */
package org.bradetia.binding;

/** Error about an object id. */
public class OIDException extends RuntimeException
{
    public OIDException( String message )
    {
        super( message );
    }

    public OIDException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
