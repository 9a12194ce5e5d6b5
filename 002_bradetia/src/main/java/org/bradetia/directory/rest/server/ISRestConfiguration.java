/*
 * Holds only a class-bound log4j logger and declares no other members.
 */
package org.bradetia.directory.rest.server;

import org.apache.log4j.Logger;

public class ISRestConfiguration {
    private static final Logger log = Logger.getLogger(ISRestConfiguration.class);
}
