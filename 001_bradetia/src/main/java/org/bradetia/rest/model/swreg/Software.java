/*
 * An application descriptor that also reports the runtime instances it runs as, excluded from bean
 * persistence.
 */
package org.bradetia.rest.model.swreg;

import java.beans.Transient;
import java.util.Set;

import org.bradetia.process.applications.ApplicationDescriptor;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;

public interface Software extends ApplicationDescriptor {

	@Transient
	Set<RuntimeInstance> getRuntimeInstances();

}
