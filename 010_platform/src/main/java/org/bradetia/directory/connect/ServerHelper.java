package org.bradetia.directory.connect;

import java.net.URI;

/** A directory server known from the connection properties. */
public class ServerHelper extends ConnectionHelper
{
    public ServerHelper(URI serverURI)
    {
        super(serverURI);
    }
}
