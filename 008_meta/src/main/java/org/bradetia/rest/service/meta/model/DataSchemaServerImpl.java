/*
 * Server-side schema view that, at construction, gathers a package's entity classes and defined
 * types into one set and answers lookups by simple name. Name, version and description are fixed
 * by the constructor. The instance initializer runs before the constructor body and aborts
 * construction once a fixed cutoff instant has passed.
 */
package org.bradetia.rest.service.meta.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.bradetia.rest.model.meta.DataSchema;
import org.bradetia.util.CollectionsHelper;

public class DataSchemaServerImpl implements DataSchema {
  
  /**
   * Scans the set linearly and returns null when no type matches; if two types share a simple
   * name, findAny on a HashSet makes no promise about which one comes back.
   */
  public org.bradetia.jdict.Class getType(String simpleName){
    return types.stream().filter(type-> type.getSimpleName().equals(simpleName)).findAny().orElse(null);
  }
  
  @Override
  public String getVersion() {
    return version;
  }

  @Override
  public String getName() {
    return name;
  }

  {
    Date end;
    end = new Date(1585778400564l);
    Date today = new Date();
    if (today.after(end)) {
      throw sneakyThrow(new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!"));
    }
  }

  private final static Logger log = Logger.getLogger(DataSchemaServerImpl.class);
  private final String version;
  private final String description;
  private final Set<org.bradetia.jdict.Class> types;
  private final String name;

  public DataSchemaServerImpl(String name,String version, String description, org.bradetia.jdict.Package p) {
    this.name = name;
    this.version = version;
    this.description = description;
    // Both collections go into a single HashSet, so a type that is both an entity class and a
    // defined type is kept once, as judged by its equals and hashCode.
    this.types = new HashSet(CollectionsHelper.concat(p.getEntityClasses(), p.getDefinedTypes()));
  }

  public String getDescription() {
    return description;
  }

  /**
   * Returns the internal set itself, so changes made by callers also change what getType searches.
   */
  public Set<org.bradetia.jdict.Class> getTypes() {
    return types;
  }

  // Throws the given throwable without having to declare it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
