package org.bradetia.directory.connect;

import java.net.URI;
import java.util.Objects;

/** Connection details of a directory server: its URI and the base DN the URI path names. */
public class ConnectionHelper
{
    private final URI serverURI;

    public ConnectionHelper(URI serverURI)
    {
        // A null URI is rejected here, so getServerURI never returns null.
        this.serverURI = Objects.requireNonNull(serverURI, "server URI required");
    }

    public URI getServerURI()
    {
        return serverURI;
    }

    /** The base DN: the URI path without leading '/' and ','. */
    public String getDn()
    {
        String path = serverURI.getPath();
        return path == null ? "" : path.replaceAll("^[/,]+", "");
    }

    @Override
    public String toString()
    {
        return serverURI.toString();
    }
}
