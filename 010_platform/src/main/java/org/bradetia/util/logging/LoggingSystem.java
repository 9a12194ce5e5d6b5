package org.bradetia.util.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** Sets up log4j 1.2 console logging once per JVM. */
public final class LoggingSystem
{
    /**
     * Example line: "2024-... INFO  [main] SubProcess - message"; %c{1} keeps only the last
     * segment of the logger name.
     */
    private static final String PATTERN = "%d{ISO8601} %-5p [%t] %c{1} - %m%n";

    private LoggingSystem()
    {
    }

    /** Adds a console appender to the root logger (level INFO) unless it already has appenders. */
    public static synchronized void setUp()
    {
        Logger root = Logger.getRootLogger();
        // Any appender already on the root logger means nothing is changed, so repeated calls
        // never add a second console appender.
        if (!root.getAllAppenders().hasMoreElements())
        {
            root.addAppender(new ConsoleAppender(new PatternLayout(PATTERN), ConsoleAppender.SYSTEM_OUT));
            root.setLevel(org.apache.log4j.Level.INFO);
        }
    }
}
