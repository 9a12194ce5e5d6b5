/*
 * Translates log4j levels into java.util.logging levels by testing the log4j int against
 * thresholds from highest down, so the first threshold reached decides.
 */
package org.bradetia.util.logging;

/** Maps log4j levels to java.util.logging levels. */
public final class Level
{
    private Level()
    {
    }

    public static java.util.logging.Level toJavaLoggingLevel(org.apache.log4j.Level level)
    {
        // A missing level is treated as INFO rather than failing.
        if (level == null)
        {
            return java.util.logging.Level.INFO;
        }
        int l = level.toInt();
        // OFF must be tested first: its int is above all others and would otherwise give SEVERE.
        if (l == org.apache.log4j.Level.OFF_INT)
        {
            return java.util.logging.Level.OFF;
        }
        // FATAL lands here as SEVERE since its int exceeds ERROR's; levels between thresholds take
        // the lower one.
        if (l >= org.apache.log4j.Level.ERROR_INT)
        {
            return java.util.logging.Level.SEVERE;
        }
        if (l >= org.apache.log4j.Level.WARN_INT)
        {
            return java.util.logging.Level.WARNING;
        }
        if (l >= org.apache.log4j.Level.INFO_INT)
        {
            return java.util.logging.Level.INFO;
        }
        if (l >= org.apache.log4j.Level.DEBUG_INT)
        {
            return java.util.logging.Level.FINE;
        }
        if (l >= org.apache.log4j.Level.TRACE_INT)
        {
            return java.util.logging.Level.FINEST;
        }
        // Anything below TRACE, such as ALL, enables all logging.
        return java.util.logging.Level.ALL;
    }
}
