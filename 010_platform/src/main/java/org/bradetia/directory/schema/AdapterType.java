package org.bradetia.directory.schema;

/** The role of an adapter. */
public enum AdapterType
{
    /**
     * The only role defined, so every adapter is a publisher.
     */
    PUBLISHER
}
