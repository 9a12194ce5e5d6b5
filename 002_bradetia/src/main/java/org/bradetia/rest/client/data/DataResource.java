/*
 * Resource subtype with no members of its own, used as the target type of the data-service
 * deserializer.
 */
package org.bradetia.rest.client.data;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Resource;

public class DataResource extends Resource {

    private static final Logger log = Logger.getLogger(DataResource.class);

}
