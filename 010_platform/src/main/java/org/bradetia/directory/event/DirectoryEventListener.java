package org.bradetia.directory.event;

/** Receives events added to a context's event logs. */
public interface DirectoryEventListener
{
}
