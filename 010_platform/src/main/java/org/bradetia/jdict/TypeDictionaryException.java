package org.bradetia.jdict;

/** Signals an unreadable schema or an unresolvable type in a type dictionary. */
public class TypeDictionaryException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public TypeDictionaryException(String message)
    {
        super(message);
    }

    /**
     * Keeps the parser or I/O failure as the cause.
     */
    public TypeDictionaryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
