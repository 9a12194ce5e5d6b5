package org.bradetia.directory;

/** How a connection to a directory server is used. */
public enum ConnectionMode
{
    /** a shared connection of a server application */
    ENTERPRISE_MODE
}
