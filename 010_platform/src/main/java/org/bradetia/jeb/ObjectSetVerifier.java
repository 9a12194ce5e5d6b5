/*
 * Checks one object set and collects every problem into a ValidationReport keyed by POID instead
 * of stopping at the first. verify walks the set's content once, flagging objects without a POID
 * or with a POID already seen and checking each object's references, then checks that every key
 * object is part of the content.
 */
package org.bradetia.jeb;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.util.validation.ValidationReport;

/** Checks an object set: POIDs present and unique, key objects inside the set, references resolvable. */
public final class ObjectSetVerifier
{
    private ObjectSetVerifier()
    {
    }

    public static ValidationReport<POID> verify(ObjectSet os)
    {
        ValidationReport<POID> report = new ValidationReport<>();
        Collection<EarlyBoundObject> content = os.getContent();
        Set<POID> seen = new HashSet<>();
        for (EarlyBoundObject o : content)
        {
            POID poid = o.getPOID();
            if (poid == null)
            {
                report.addError(null, "object without POID: " + o);
                continue;
            }
            // This catches distinct objects that carry equal POIDs; each repeat adds one error.
            if (!seen.add(poid))
            {
                report.addError(poid, "POID occurs more than once");
            }
            checkReferences(os, content, o, report);
        }
        for (Object key : os.getKeySet())
        {
            if (!content.contains(key))
            {
                // A key that is not a bound instance is reported under a null POID.
                report.addError(key instanceof BoundObjectInstance ? ((BoundObjectInstance) key).getPOID() : null,
                        "key object is not part of the object set");
            }
        }
        return report;
    }

    private static void checkReferences(ObjectSet os, Collection<EarlyBoundObject> content, EarlyBoundObject o,
            ValidationReport<POID> report)
    {
        try
        {
            for (AttributeDescriptor d : AttributeExtractor.getAttributesViaBeanInfo(o.getAPIClass(), BoundObjectInstance.class).values())
            {
                if (d.getReadMethod() == null)
                {
                    continue;
                }
                Object value = d.getReadMethod().invoke(o);
                // A single value is wrapped in a one-element collection so plain and collection
                // attributes share one loop; a null value becomes a collection holding null, which
                // the check ignores.
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
                for (Object v : values)
                {
                    // A reference passes if the object is in this set's content or the registry
                    // can look up its POID, so references into other sets of the same registry are
                    // accepted.
                    if (v instanceof BoundObjectInstance && !content.contains(v)
                            && os.getRegistry().lookup(((BoundObjectInstance) v).getPOID()) == null)
                    {
                        report.addError(o.getPOID(), "attribute " + d.getName() + " refers to unknown object " + ((BoundObjectInstance) v).getPOID());
                    }
                }
            }
        }
        catch (IntrospectionException | IllegalAccessException | InvocationTargetException ex)
        {
            // A failure to introspect or to invoke a getter gives one error for the object and
            // skips its remaining attributes.
            report.addError(o.getPOID(), "cannot read attributes: " + ex);
        }
    }
}
