package org.bradetia.directory;

import java.util.ArrayList;
import java.util.Collection;

import org.bradetia.directory.schema.Context;

/** An open connection to a directory server, as created by the ConnectionManager. */
public class ConnectionDescriptor
{
    private final InformationDirectory infoDir;
    private final ConnectionMode mode;

    /**
     * Package-private: only ConnectionManager creates descriptors.
     */
    ConnectionDescriptor(InformationDirectory infoDir, ConnectionMode mode)
    {
        this.infoDir = infoDir;
        this.mode = mode;
    }

    public InformationDirectory getInfoDir()
    {
        return infoDir;
    }

    /** All contexts of the connected directory. */
    public Collection<Context> getAllContexts()
    {
        // Returns a copy, so changes to it do not reach the directory.
        return new ArrayList<>(infoDir.getContexts());
    }

    @Override
    public String toString()
    {
        return "[Connection " + infoDir.getServerURI() + " " + mode + "]";
    }
}
