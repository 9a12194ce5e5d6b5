/*
 * Resolves persistent object ids to loaded objects by looking them up in the registry of the one
 * ObjectSet fixed at construction. A wildcard id picks the candidate with the latest VTS, and any
 * other id needs an exact registry match.
 */
package org.bradetia.rest.base.mapping.deserialization;

import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectLoader;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.jeb.ObjectSet;

public class ObjectSetLoader
  implements ObjectLoader
{
  private final ObjectSet objectSet;
  private static final Logger log = Logger.getLogger(ObjectSetLoader.class);
  
  public <T extends BoundObjectInstance> T loadObject(POID<T> poid, BoundObjectInstance caller)
    throws ObjectNotFoundException
  {
    return loadObject(poid, caller, false);
  }
  
  /**
   * A null set fails with NullPointerException before the expiry check runs. Past the expiry
   * instant, the Throwable is rethrown unchecked.
   */
  public ObjectSetLoader(ObjectSet os)
  {
    this.objectSet = Objects.requireNonNull(os);
    try
    {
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
  
  public <T extends BoundObjectInstance> T loadObject(POID<T> poid, BoundObjectInstance caller, boolean trigger)
    throws ObjectNotFoundException
  {
    if (poid.isWildcard()) {
      // Sorts all matches by getVTS in descending order and takes the first, so VTS values 3, 7
      // and 5 return the object with 7. No match throws ObjectNotFoundException carrying the id
      // text.
      return (T)this.objectSet.getRegistry().lookupAll(poid).stream().sorted(Comparator.comparing(EarlyBoundObject::getVTS).reversed()).findFirst().orElseThrow(() -> new ObjectNotFoundException(poid.toString()));
    }
    // A null registry result becomes ObjectNotFoundException, and the cast to T is unchecked.
    return (T)Optional.ofNullable(this.objectSet.getRegistry().lookup(poid)).orElseThrow(() -> new ObjectNotFoundException(poid.toString()));
  }
  
  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T) thrown;
  }
}
