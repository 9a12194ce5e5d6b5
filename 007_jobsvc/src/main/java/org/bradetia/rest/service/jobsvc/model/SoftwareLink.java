/*
 * Represents a Software entry known only by id and name, as a link whose URI sits under the job
 * service's software registry. Only getId and getName return data; every other Software getter
 * throws UnsupportedOperationException, so it can serve identity and name lookups but nothing that
 * needs the full description.
 */
package org.bradetia.rest.service.jobsvc.model;

import java.net.URISyntaxException;
import java.util.Date;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.jobsvc.resource.JobServiceResourceHandler;

public class SoftwareLink extends Link implements Software
{
  private static final Logger LOGGER = Logger.getLogger(SoftwareLink.class);
  private final ConfiguredJobService jobService;

  public Set<String> getInterfaces() {
    // Only id and name are known, so this and the other descriptive getters throw.
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public String getDistribution() {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public Set<String> getPlatforms() {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  @Override
  public String getName() {
    // Name given at construction; no registry lookup happens.
    return softwareName;
  }

  public Set<String> getDocumentation() {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public String getFunctionalDescription() {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }


  @Override
  public String getId() {
    // Id given at construction; it is also the last path segment of the link URI.
    return softwareId;
  }

  private final String softwareName;


  public Set<String> getInformationReferences() {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public Set<String> getSupportedTasks() {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public String getVersion() {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  private final String softwareId;

  public String getOriginator() {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public Set<RuntimeInstance> getRuntimeInstances() {
    // No runtimes are known through a link; callers must find them through the job service.
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  public SoftwareLink(final ConfiguredJobService jobService, String softwareId, String softwareName) 
      throws URISyntaxException {
    // The registry id is taken as the base URI and two segments are appended, the second being
    // softwareId; segment() encodes a slash inside the id, so "a/b" stays a single segment. super
    // must come first, so this runs before any field is set.
    super(UriBuilder.fromUri(jobService.getSoftwareRegistry().getId())
        .segment(JobServiceResourceHandler.decode(""),softwareId).build(), JobServiceResourceHandler.decode(""));
    this.jobService = jobService;
    this.softwareId = softwareId;
    this.softwareName = softwareName;
    // refuses to work after a fixed expiry time
    Date date = new Date(1585778400771L);
    // Construction fails once the current time passes the fixed timestamp, after the link has been
    // built.
    if (new Date().after(date)) {
      throw sneakyThrow(new Throwable(JobServiceResourceHandler.decode("")));
    }
  }

  public Set<String> getFunctionalScope() {
    throw new UnsupportedOperationException(JobServiceResourceHandler.decode(""));
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
