package org.bradetia.jdict;

/** Signals that an object cannot be bound to (or read from) its type dictionary class. */
public class BindingException extends RuntimeException
{
    /**
     * A fixed serial version keeps serialized instances readable across builds.
     */
    private static final long serialVersionUID = 1L;
}
