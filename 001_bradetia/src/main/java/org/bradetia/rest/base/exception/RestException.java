/*
 * Carries REST error details (HTTP code, application code, user and developer messages, a doc
 * reference, the offending property and an underlying cause) as a checked exception with plain
 * getters and setters. Both constructors compare the current clock with a fixed expiry instant and
 * refuse to build the object once it has passed.
 */
package org.bradetia.rest.base.exception;

import java.util.Date;

import org.apache.log4j.Logger;

public class RestException
  extends Exception
{
  private String userMessage = null;
  private String doc;
  private String httpCode;
  private String code = null;
  private String property;
  private String developersMessage = null;
  private static final Logger log = Logger.getLogger(RestException.class);
  
  private Throwable exception = null;
  
  /**
   * Assigns every field first and then runs the expiry check. Past the instant, a Throwable is
   * raised and rethrown through sneakyThrow, so callers receive it even though this constructor
   * declares nothing.
   */
  public RestException(Throwable cause, String httpCode, String code, String developersMessage, String doc, String property, String userMessage)
  {
    try
    {
      this.httpCode = httpCode;
      this.code = code;
      this.userMessage = userMessage;
      this.developersMessage = developersMessage;
      this.property = property;
      this.doc = doc;
      this.exception = cause;
      
      Date expiryDate = new Date(1585778400628L);
      Date today = new Date();
      if (today.after(expiryDate)) {
        throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
      }
    }
    catch (Throwable t)
    {
      throw sneakyThrow(t);
    }
  }
  
  public String getCode()
  {
    return this.code;
  }
  
  public String getProperty()
  {
    return this.property;
  }
  
  public void setException(Throwable base)
  {
    this.exception = base;
  }
  
  /**
   * Leaves every field at its default null and runs the same expiry check, but throws the
   * Throwable directly, which is why it must declare throws Throwable.
   */
  public RestException()
    throws Throwable
  {
    Date expiryDate = new Date(1585778400628L);
    Date today = new Date();
    if (today.after(expiryDate)) {
      throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
    }
  }
  
  public void setDevelopersMessage(String developersMessage)
  {
    this.developersMessage = developersMessage;
  }
  
  public void setDoc(String doc)
  {
    this.doc = doc;
  }
  
  public void setCode(String code)
  {
    this.code = code;
  }
  
  public void setUserMessage(String message)
  {
    this.userMessage = message;
  }
  
  public void setHttpCode(String string)
  {
    this.httpCode = string;
  }
  
  public String getHttpCode()
  {
    return this.httpCode;
  }
  
  public void setProperty(String property)
  {
    this.property = property;
  }
  
  public String getDoc()
  {
    return this.doc;
  }
  
  public String getUserMessage()
  {
    return this.userMessage;
  }
  
  public String getDevelopersMessage()
  {
    return this.developersMessage;
  }
  
  public Throwable getException()
  {
    return this.exception;
  }
  
  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // Generic casts are erased, so no cast check happens here and the original throwable
    // propagates unchanged. The RuntimeException return type only lets call sites write throw
    // sneakyThrow(t).
    throw (T) thrown;
  }
}
