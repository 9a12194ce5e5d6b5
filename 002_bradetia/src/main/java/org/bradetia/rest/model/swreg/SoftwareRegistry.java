/*
 * A registry with its own id that holds job services and software, fetching either one by key and
 * searching software by name.
 */
package org.bradetia.rest.model.swreg;

import java.util.Collection;

import org.bradetia.rest.model.jobsvc.JobService;

public interface SoftwareRegistry
{
    String getId();

    Collection<JobService> getJobServices();
    JobService getJobService(String aId);

    Collection<Software> getSoftware();
    Software getSoftware(String aName);
    
    Collection<Software> findSoftwareByName(String aName);
}
