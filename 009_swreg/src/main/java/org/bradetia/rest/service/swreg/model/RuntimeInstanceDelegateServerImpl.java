/*
 * Provides a RuntimeInstance whose only behavior that can succeed is construction: the constructor
 * compares the current clock to a fixed cutoff and fails once it is past, and every accessor
 * throws UnsupportedOperationException. All exception messages come from
 * SwRegServiceStarter.decode, so callers get errors from this type and never data.
 */
package org.bradetia.rest.service.swreg.model;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.process.Job;
import org.bradetia.process.JobRequest;
import org.bradetia.process.Processor;
import org.bradetia.process.applications.RuntimeConfiguration;
import org.bradetia.rest.model.jobsvc.JobService;
import org.bradetia.rest.model.jobsvc.RuntimeInstance;
import org.bradetia.rest.model.swreg.Software;
import org.bradetia.rest.service.swreg.SwRegServiceStarter;

public class RuntimeInstanceDelegateServerImpl implements RuntimeInstance {

  private static final Logger LOG = Logger.getLogger(RuntimeInstanceDelegateServerImpl.class);

  /**
   * Like every getter below, this never returns normally, so callers holding this RuntimeInstance
   * must expect UnsupportedOperationException from any interface method.
   */
  public Processor<Job<JobRequest>> getProcessor() {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }

  @Override
  public Software getSoftware() {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }

  public RuntimeConfiguration getConfig(String id) {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }

  /**
   * Declares Throwable, so any code constructing this class must catch or rethrow Throwable rather
   * than a narrower exception.
   */
  public RuntimeInstanceDelegateServerImpl() throws Throwable {
    // Refuses to create instances once the fixed expiry date has passed
    Date endDate = new Date(1585778400194L);
    Date now = new java.util.Date();
    // Date.after is strict, so a clock exactly equal to the cutoff still lets construction
    // succeed; only later instants throw.
    if(now.after(endDate)) throw new Throwable(SwRegServiceStarter.decode(""));
  }

  public String getPlatform() {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }

  public Set<String> getCommands() {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }

  public String getStatus() {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }

  public String getId() {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }

  @Override
  public Set<String> getLicenseType() {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }

  @Override
  public Set<String> getApplicableFees() {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }

  public JobService getJobService() {
    throw new UnsupportedOperationException(SwRegServiceStarter.decode(""));
  }
}
