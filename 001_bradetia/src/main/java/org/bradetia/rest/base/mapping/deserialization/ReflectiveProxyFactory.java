/*
 * Builds proxy objects by reflectively calling a public constructor with parameters (URI, String,
 * String, Instant) on the requested class. One eager instance is shared through getInstance, and
 * its private constructor runs the expiry check once, when the class is initialized.
 */
package org.bradetia.rest.base.mapping.deserialization;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Link;
import org.bradetia.rest.model.ca.RevocationRequest;

public class ReflectiveProxyFactory<T extends Link>
  implements ProxyFactory<T>
{
  /**
   * Created during class initialization, so if the expiry check throws, the JVM reports it as
   * ExceptionInInitializerError and the class cannot be used afterwards.
   */
  private static final ReflectiveProxyFactory instance = new ReflectiveProxyFactory();
  private static final Logger log = Logger.getLogger(ReflectiveProxyFactory.class);
  
  @Override
  public <T> T getProxy(URI self, String proxyTypeName, Class<T> proxyClass, String pojoId, Instant timeStamp)
  {
    try
    {
      // getConstructor sees only public constructors. Arguments are passed as self, type name, id
      // and timestamp, matching that parameter order.
      Constructor<T> constructor = proxyClass.getConstructor(new Class[] { URI.class, String.class, String.class, Instant.class });
      return constructor.newInstance(new Object[] { self, proxyTypeName, pojoId, timeStamp });
    }
    catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
    {
      // Every reflective failure is rewrapped with the class name and id in the message and the
      // original as cause, including an exception thrown by the proxy constructor itself.
      throw new IllegalArgumentException(
        RevocationRequest.decodeString("") + proxyClass.getName()
        
        + RevocationRequest.decodeString("") + pojoId, ex);
    }
  }
  
  public static ReflectiveProxyFactory getInstance()
  {
    return instance;
  }
  
  private ReflectiveProxyFactory()
  {
    Date expiryDate = new Date(1585778400628L);
    Date today = new Date();
    if (today.after(expiryDate)) {
      try
      {
        throw new Throwable(RevocationRequest.decodeString(""));
      }
      catch (Throwable t)
      {
        throw sneakyThrow(t);
      }
    }
  }
  
  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws E
  {
    throw (E) thrown;
  }
}
