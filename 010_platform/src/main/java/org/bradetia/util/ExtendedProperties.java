/*
 * Adds loading by file path to Properties; the file stream is opened, handed to the inherited
 * stream load, and closed even when loading fails.
 */
package org.bradetia.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Properties that load straight from a file path. */
public class ExtendedProperties extends Properties
{
    private static final long serialVersionUID = 1L;

    public void load(String fileName) throws IOException
    {
        try (InputStream in = new FileInputStream(fileName))
        {
            load(in);
        }
    }
}
