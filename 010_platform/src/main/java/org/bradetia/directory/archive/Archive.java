package org.bradetia.directory.archive;

/** An archive keeping information objects outside the information directory. */
public interface Archive
{
}
