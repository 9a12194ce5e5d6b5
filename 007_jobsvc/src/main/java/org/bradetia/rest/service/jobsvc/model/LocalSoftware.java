/*
 * Presents a local application descriptor as Software: most getters forward to the descriptor, and
 * the object owns exactly one LocalRuntime created in its constructor. getRuntimeInstances returns
 * that single runtime.
 */
package org.bradetia.rest.service.jobsvc.model;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.process.applications.LocalApplicationDescriptor;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;

public class LocalSoftware implements Software{

  public String getOriginator() {
   
   return descriptor.getOriginator();
  }

  public Set<String> getPlatforms() {
    return descriptor.getPlatforms();
  }

  private final LocalApplicationDescriptor descriptor;

  private static final Logger LOGGER = Logger.getLogger(LocalSoftware.class);
  
  
  /**
   * Receives this software when created, so the runtime and the software refer to each other.
   */
  private final LocalRuntime runtime;
  
 
  
  public LocalSoftware(final ConfiguredJobService jobService, final LocalApplicationDescriptor descriptor) {
    this.descriptor = descriptor;
    // The runtime is created before the time check, so a late construction throws only after the
    // runtime exists.
    runtime = new LocalRuntime(jobService,this,descriptor);
    // refuses to work after a fixed expiry time
    Date date = new Date(1585778400771L);
    // Same fixed-timestamp check as the other model constructors; construction fails once it has
    // passed.
    if (new Date().after(date)) {
      throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
    }
  }

  public Set<String> getSupportedTasks() {
    return descriptor.getSupportedTasks();
  }

  public Set<String> getInformationReferences() {
    return descriptor.getInformationReferences();
  }

  public String getDistribution() {
    return descriptor.getDistribution();
  }

  public String getVersion() {
    return descriptor.getVersion();
  }

  public String getFunctionalDescription() {
    return descriptor.getFunctionalDescription();
  }

  public Set<String> getFunctionalScope() {
    return descriptor.getFunctionalScope();
  }

  public Set<String> getDocumentation() {
    return descriptor.getDocumentation();
  }

  @Override
  public String getName() {
    return descriptor.getName();
  }

  @Override
  public String getId() {
    // The id is the descriptor id behind a fixed prefix, so lookups by id must use this prefixed
    // form, not the raw descriptor id.
    return JobServiceResourceHandler.decode("")+descriptor.getId();
  }

  public LocalRuntime getRuntime() {
    return runtime;
  }

  public Set<String> getInterfaces() {
    return descriptor.getInterfaces();
  }

  public Set<RuntimeInstance> getRuntimeInstances() {
    // Immutable one-element set holding the runtime created in the constructor.
    return Collections.singleton(runtime);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
  
  
}
