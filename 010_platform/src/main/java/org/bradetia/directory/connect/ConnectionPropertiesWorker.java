/*
 * Loads named server URIs from a properties file in the database system directory and turns each
 * one into a ServerHelper. The read is all or nothing, because one unparsable URI fails the whole
 * call.
 */
package org.bradetia.directory.connect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.bradetia.util.io.TgFile;

/**
 * Reads the known directory servers from {@code <TGDBS>/connections.properties}
 * (entries {@code name=uri}, e.g. {@code main=ldap://directory.example:31389/o=example}).
 */
public final class ConnectionPropertiesWorker
{
    public static final String CONNECTIONS_FILE = "connections.properties";

    private ConnectionPropertiesWorker()
    {
    }

    /** The servers of the connections file; none if the file does not exist. */
    public static List<ServerHelper> getKnownServers() throws IOException
    {
        List<ServerHelper> servers = new ArrayList<>();
        File file = new File(TgFile.getDatabaseSystemDir(), CONNECTIONS_FILE);
        // A missing file, or a path that is a directory, gives an empty list rather than an error.
        if (!file.isFile())
        {
            return servers;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
        // Names are sorted, so entries "b" and "a" come back as a, then b, whatever their order in
        // the file.
        for (String name : new TreeSet<>(props.stringPropertyNames()))
        {
            try
            {
                servers.add(new ServerHelper(new URI(props.getProperty(name).trim())));
            }
            catch (URISyntaxException ex)
            {
                // The syntax error is wrapped with the property name and the file path.
                throw new IOException("invalid server URI for " + name + " in " + file, ex);
            }
        }
        return servers;
    }
}
