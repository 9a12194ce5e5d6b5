package org.bradetia.rest.client.data.model;

import org.bradetia.directory.rest.InformationDirectoryREST;

/**
 *
 * Gives access to the local information directory
 *
 */
public interface DbInstanceConnector {

	InformationDirectoryREST getLocalInfoDir();
}
