/*
 * Holds the location a schema was read from and its version, both fixed at construction; the
 * version may be null, and toString prints both, showing a missing version as "null".
 */
package org.bradetia.jdict.xom;

import java.net.URI;

import org.bradetia.jdict.Schema;

/** A schema read from an XML Schema (XSD) document. */
public class SchemaImpl implements Schema
{
    private final URI location;
    private final String version;

    public SchemaImpl(URI location, String version)
    {
        this.location = location;
        this.version = version;
    }

    @Override
    public String getVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        return "Schema[" + location + ", version " + version + "]";
    }
}
