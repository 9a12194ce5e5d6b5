package org.bradetia.process.applications;

/** The command lines behind one named command of a runtime: prepare, start and error handling. */
public interface RuntimeConfiguration
{
    /**
     * The name of the command these three command lines belong to.
     */
    String getCommand();

    String getPrepareCommand();

    String getStartCommand();

    String getErrorHandlingCommand();
}
