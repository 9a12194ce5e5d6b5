/*
 * Resolves object ids only against objects already held in one ObjectSet's registry. A wildcard id
 * returns the match with the latest VTS, and an exact id returns the single registry hit. In both
 * cases, no match throws ObjectNotFoundException carrying the id's text.
 */
package org.bradetia.rest.base.mapping.deserialization;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectLoader;
import org.bradetia.jeb.ObjectNotFoundException;
import org.bradetia.jeb.ObjectSet;

public class LocalObjectSetResolver implements ObjectLoader
{

   private static final Logger log = Logger.getLogger(LocalObjectSetResolver.class);

   private final ObjectSet objectSet;

   public LocalObjectSetResolver (ObjectSet objectSet)
   {
      // A null set is rejected at construction, so both lookup paths can use the registry
      // directly.
      this.objectSet = Objects.requireNonNull(objectSet);
   }

   @Override
   public <T extends BoundObjectInstance> T loadObject (POID<T> poid, BoundObjectInstance context)
      throws ObjectNotFoundException
   {
      return loadObject(poid, context, false);
   }

   @Override
   public <T extends BoundObjectInstance> T loadObject (POID<T> poid, BoundObjectInstance context, boolean doLoad)
      throws ObjectNotFoundException
   {

      if (poid.isWildcard())
      {
         List<EarlyBoundObject> matchingObjects = objectSet.getRegistry().lookupAll(poid);
         // Sorting by VTS in reverse puts the newest version first. For example, matches with VTS
         // t1 and a later t2 yield the t2 object; an empty match list throws instead.
         return (T) matchingObjects.stream()
            .sorted(Comparator.comparing(EarlyBoundObject::getVTS).reversed()) // latest VTS first
            .findFirst()
            .orElseThrow(() -> new ObjectNotFoundException(poid.toString()));
      }

      // A null registry result is turned into ObjectNotFoundException rather than returned to the
      // caller.
      return (T) Optional.ofNullable(objectSet.getRegistry().lookup(poid)).orElseThrow(
         () -> new ObjectNotFoundException(poid.toString()));
   }

}
