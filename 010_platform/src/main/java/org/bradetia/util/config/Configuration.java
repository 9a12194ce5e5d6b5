package org.bradetia.util.config;

/** The description of a configurable tool or adapter; subclasses name it. */
public abstract class Configuration
{
    /**
     * Abstract, so every subclass must answer all three; there are no defaults.
     */
    public abstract boolean isAdapter();

    public abstract String getDescription();

    public abstract String getTypeName();
}
