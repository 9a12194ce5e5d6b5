/*
 * Bean pairing a process model name with a data model name and the list of ParameterBinding
 * entries between them. All three fields start null and are filled through setters. The instance
 * initializer throws once the current time is after a fixed cutoff instant, so no instance can be
 * created past it.
 */
package org.bradetia.rest.service.meta.model;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ProcessModelDataModelBinding {
  private static final Logger log = Logger
      .getLogger(ProcessModelDataModelBinding.class);

  private List<ParameterBinding> parameters;

  public List<ParameterBinding> getParameters() {
    return parameters;
  }

  {
    Date end;
    end = new Date(1585778400564l);
    Date today = new Date();
    if (today.after(end)) {
      // The Throwable is checked, yet it escapes the initializer through sneakyThrow's unchecked
      // cast.
      throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
    }
  }

  public void setDataModelName(String dataModelName) {
    this.dataModelName = dataModelName;
  }

  /**
   * Stores the given list itself, so later edits by the caller show up in getParameters.
   */
  public void setParameters(List<ParameterBinding> bindings) {
    this.parameters = bindings;
  }

  public String getProcessModelName() {
    return processModelName;
  }

  public void setProcessModelName(String processModelName) {
    this.processModelName = processModelName;
  }

  private String processModelName;
  private String dataModelName;

  public String getDataModelName() {
    return dataModelName;
  }

  // Throws the given throwable without having to declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
