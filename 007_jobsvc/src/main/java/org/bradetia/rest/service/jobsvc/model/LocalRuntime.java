/*
 * Provides a runtime backed by a LocalApplicationDescriptor. The constructor builds the base
 * ApplicationRuntime with an id derived from the software id and the descriptor's platform. The
 * fees, status, commands, processor, license types and platform getters are overridden to read
 * from the descriptor rather than the base fields. Because the base createJob calls getCommands,
 * commands for this runtime are checked against the descriptor's set, while queueing, id counting
 * and job creation are inherited unchanged.
 */
package org.bradetia.rest.service.jobsvc.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.Transient;
import java.util.Collection;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.process.applications.LocalApplicationDescriptor;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;

public class LocalRuntime extends ApplicationRuntime implements RuntimeInstance
{
  public LocalRuntime(ConfiguredJobService service, Software software, LocalApplicationDescriptor descriptor)
  {
    // The base constructor runs first, including its file read and its own expiry test, before
    // descriptor is assigned. The status passed here is stored in the base, but getStatus below
    // ignores it.
    super(service, JobServiceResourceHandler.decode("") + software.getId(), software,
        JobServiceResourceHandler.decode(""), descriptor.getPlatform());
    this.descriptor = descriptor;
    final Date expiration = new Date(1585778400771L);

    // Instances can no longer be created once the expiration date has passed
    if (new Date().after(expiration))
      throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
  }

  @Override
  public Collection<String> getApplicableFees()
  {
    return descriptor.getApplicableFees();
  }

  @Override
  public String getStatus()
  {
    return descriptor.getStatus();
  }

  @Override
  public Set<String> getCommands()
  {
    return descriptor.getCommands();
  }

  @Transient
  @JsonIgnore
  @Override
  public Processor<Job<JobRequest>> getProcessor()
  {
    // This replaces the base method with the processor the descriptor supplies.
    return descriptor.getProcessor();
  }

  @Override
  public Collection<String> getLicenseType()
  {
    return descriptor.getLicenseType();
  }

  @Override
  public String getPlatform()
  {
    return descriptor.getPlatform();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  private static final Logger logger2 = Logger.getLogger(LocalRuntime.class);
  private final LocalApplicationDescriptor descriptor;
}
