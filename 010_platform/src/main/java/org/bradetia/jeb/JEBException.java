package org.bradetia.jeb;

/** Signals a failure of the early-bound object layer (creating, loading or storing objects). */
public class JEBException extends RuntimeException
{
    /**
     * Fixed serial version; update it when serialized fields are added.
     */
    private static final long serialVersionUID = 1L;
}
