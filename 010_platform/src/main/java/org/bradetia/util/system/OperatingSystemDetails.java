package org.bradetia.util.system;

import java.util.Locale;

/** Facts about the operating system the JVM runs on. */
public final class OperatingSystemDetails
{
    private OperatingSystemDetails()
    {
    }

    private static boolean isWindows()
    {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** "bat" on Windows, "sh" elsewhere. */
    public static String getDefaultScriptExtension()
    {
        return isWindows() ? "bat" : "sh";
    }
}
