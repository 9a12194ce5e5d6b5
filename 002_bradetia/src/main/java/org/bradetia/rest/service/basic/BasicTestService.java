/*
 * Runs a test REST service that reports the basic service type, the name "basic" and version 1,
 * and leaves HTTP server preparation entirely to the parent class. Its Jersey configuration starts
 * from the parent's base configuration and adds four resource classes. The per-path collection
 * dates that CacheableResourceHandler reads and writes are kept through methods this class
 * inherits.
 */
package org.bradetia.rest.service.basic;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.bradetia.rest.base.RestServiceController;
import org.bradetia.rest.service.AbstractService;
import org.bradetia.rest.service.ServerStateHandling;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.server.ResourceConfig;

public class BasicTestService extends AbstractService
{
  private static final Logger log = Logger.getLogger(BasicTestService.class);
  
  public BasicTestService(RestServiceController.MODE mode, String configName, Level logLevel)
  {
    super(mode, configName, logLevel);
  }
  
  @Override
  public SERVICE_TYPE getServiceType()
  {
    return SERVICE_TYPE.BASIC;
  }
  
  @Override
  public String getServiceName()
  {
    return "basic";
  }
  
  @Override
  public int getServiceVersion()
  {
    return 1;
  }
  
  @Override
  public void prepareService(HttpServer server) throws IOException, URISyntaxException, GeneralSecurityException
  {
    super.prepareService(server);
  }
  
  @Override
  public ResourceConfig createJerseyConfig()
  {
    // register returns the same ResourceConfig, so the chain adds all four resource classes to the
    // configuration built by the parent, and each becomes reachable through this service.
    ResourceConfig rc = super.createJerseyConfig(null)
      .register(BasicResourceHandler.class)
      .register(StatusCodeResource.class)
      .register(ServerStateHandling.class)
      
      .register(CacheableResourceHandler.class);

    return rc;
  }
  
}
