/*
 * Resource subtype marking software registry responses so their own deserializer gets selected.
 */
package org.bradetia.rest.client.swreg;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Resource;

public class SwRegResource extends Resource {
    private static final Logger log = Logger.getLogger(SwRegResource.class);
    
    public SwRegResource() {
        super();
    }
}
