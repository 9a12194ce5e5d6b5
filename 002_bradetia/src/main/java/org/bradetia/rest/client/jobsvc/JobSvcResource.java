/*
 * Resource subtype that gives the job-service JSON provider and deserializer their own target
 * type.
 */
package org.bradetia.rest.client.jobsvc;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Resource;

public class JobSvcResource extends Resource {
	@SuppressWarnings("unused")
	private static final Logger log = Logger.getLogger(JobSvcResource.class);
}
