package org.bradetia.util.io;

import java.io.File;
import java.io.IOException;

/**
 * The folders of an installation. TGROOT, TGSYS, TGUSER and TGDBS are each read from the system property
 * of that name ({@code -DTGSYS=...}), else from the environment variable of that name; the system property wins.
 * Defaults: TGROOT = {@code <working folder>/tg}, TGSYS = {@code <TGROOT>/sys}, TGUSER = {@code <TGROOT>/user},
 * TGDBS = {@code <TGROOT>/dbs}. A service's config dir is {@code <TGSYS>/config/server/<service name>},
 * the user's security dir is {@code <TGUSER>/security}.
 */
public final class TgFile
{
    public static final String TGROOT = "TGROOT";
    public static final String TGSYS = "TGSYS";
    public static final String TGUSER = "TGUSER";
    public static final String TGDBS = "TGDBS";

    private TgFile()
    {
    }

    private static File lookup(String name, File fallback)
    {
        String value = System.getProperty(name);
        // A blank system property counts as unset, so the environment is tried next. A blank value
        // there gives the fallback.
        if (value == null || value.trim().isEmpty())
        {
            value = System.getenv(name);
        }
        return value == null || value.trim().isEmpty() ? fallback : new File(value.trim());
    }

    public static File getTgRoot()
    {
        return lookup(TGROOT, new File(System.getProperty("user.dir"), "tg"));
    }

    public static File getSystemRoot()
    {
        // The fallback comes from the TGROOT lookup at each call, with no caching. Setting only
        // TGROOT therefore moves all defaults.
        return lookup(TGSYS, new File(getTgRoot(), "sys"));
    }

    public static File getUserRoot()
    {
        return lookup(TGUSER, new File(getTgRoot(), "user"));
    }

    public static File getDatabaseSystemDir()
    {
        return lookup(TGDBS, new File(getTgRoot(), "dbs"));
    }

    /** {@code <TGSYS>/config/server/<name>} (canonical); an empty name gives the server config dir itself. */
    public static File getSpecificServerConfigDir(String name) throws IOException
    {
        File serverConfigDir = new File(new File(getSystemRoot(), "config"), "server");
        // The canonical form resolves "." and ".." and needs file system access, which can throw
        // IOException.
        return (name == null || name.isEmpty() ? serverConfigDir : new File(serverConfigDir, name)).getCanonicalFile();
    }

    /** {@code <TGUSER>/security}. */
    public static File getUserSecurityDir()
    {
        // Unlike the server config dir, this path is not made canonical.
        return new File(getUserRoot(), "security");
    }
}
