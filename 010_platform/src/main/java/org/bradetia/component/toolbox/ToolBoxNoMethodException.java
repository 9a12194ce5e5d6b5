package org.bradetia.component.toolbox;

/** Signals that a tool box has no method for the requested operation on an object's type. */
public class ToolBoxNoMethodException extends Exception
{
    /**
     * Only the implicit no-argument constructor exists, so it carries no message or cause.
     */
    private static final long serialVersionUID = 1L;
}
