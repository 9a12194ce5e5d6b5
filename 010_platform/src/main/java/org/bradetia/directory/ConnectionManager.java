package org.bradetia.directory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Creates and keeps track of connections to directory servers. */
public final class ConnectionManager
{
    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private final List<ConnectionDescriptor> connections = new ArrayList<>();

    private ConnectionManager()
    {
    }

    public static ConnectionManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Connects to a directory server.
     *
     * @param registryId registry to connect in; null for the current one
     * @param provider directory provider; null to choose it by the URI scheme
     */
    public synchronized ConnectionDescriptor createConnection(URI serverURI, String user, char[] password,
            ConnectionMode mode, String registryId, InformationServer.Provider provider)
    {
        // A null provider is chosen by the URI scheme, so the URI must have a scheme that
        // forScheme accepts.
        InformationServer.Provider p = provider != null ? provider
                : InformationServer.Provider.forScheme(serverURI.getScheme());
        InformationDirectory infoDir = InformationServer.connect(serverURI, user, password, p);
        // A registry mismatch throws after connecting but before the descriptor is recorded.
        if (registryId != null && !registryId.equals(infoDir.getRegistryId()))
        {
            throw new IllegalStateException(serverURI + " is connected in registry " + infoDir.getRegistryId());
        }
        ConnectionDescriptor cd = new ConnectionDescriptor(infoDir, mode);
        connections.add(cd);
        return cd;
    }

    /** The connections whose directory is still connected in its registry. */
    public synchronized Collection<ConnectionDescriptor> getActiveConnections()
    {
        // Drops descriptors whose directory is no longer in its registry's directory list, then
        // returns a copy. Without this, closed connections would still be listed.
        connections.removeIf(cd -> !InformationServer.InformationServerRegistry
                .getRegistry(cd.getInfoDir().getRegistryId()).getDirectories().contains(cd.getInfoDir()));
        return new ArrayList<>(connections);
    }
}
