package org.bradetia.directory;

import org.bradetia.directory.schema.AdapterType;
import org.bradetia.jeb.ObjectSet;

/** An access point that publishes objects into a context through an adapter. */
public interface Publisher extends AccessPoint
{
    /** Id of an existing source to publish as, or null for a new source. */
    String getSrcId();

    boolean isRCIDLocked();

    AdapterType getMode();

    ObjectSet getObjectSet();

    String getTarget() throws DirectoryException;

    String getHost();

    boolean isPolling();
}
