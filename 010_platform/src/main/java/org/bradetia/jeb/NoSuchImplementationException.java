package org.bradetia.jeb;

/** Signals that no implementation class is registered for an API type. */
public class NoSuchImplementationException extends RuntimeException
{
    /**
     * Fixed serial version; update it when serialized fields are added.
     */
    private static final long serialVersionUID = 1L;
}
