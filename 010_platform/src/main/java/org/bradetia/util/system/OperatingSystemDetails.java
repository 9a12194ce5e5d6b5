package org.bradetia.util.system;

import org.apache.commons.lang3.SystemUtils;

/** Facts about the operating system the JVM runs on. */
public final class OperatingSystemDetails
{
    private OperatingSystemDetails()
    {
    }

    /** "bat" on Windows, "sh" elsewhere. */
    public static String getDefaultScriptExtension()
    {
        // IS_OS_WINDOWS is read from os.name once, when SystemUtils is loaded.
        return SystemUtils.IS_OS_WINDOWS ? "bat" : "sh";
    }
}
