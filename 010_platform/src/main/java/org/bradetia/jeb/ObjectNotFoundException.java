package org.bradetia.jeb;

/** Signals that no object with the requested POID can be found or loaded. */
public class ObjectNotFoundException extends Exception
{
    /**
     * Fixed serial version; update it when serialized fields are added.
     */
    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message)
    {
        super(message);
    }
}
