/*
 * When constructed, registers JobSvcResourceDeserializer for JobSvcResource on the provider's
 * custom module, so JSON read as that type uses job-service mapping.
 */
package org.bradetia.rest.client.jobsvc;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.mapping.CustomJsonProvider;

public class JobSvcResourceCustomJsonProvider extends CustomJsonProvider {
	private static final Logger log = Logger.getLogger(JobSvcResourceCustomJsonProvider.class);

	public JobSvcResourceCustomJsonProvider() {
		getCustomModule().addDeserializer(JobSvcResource.class, new JobSvcResourceDeserializer());
	}
}
