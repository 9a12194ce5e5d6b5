/*
 * Evaluates a FilterExpression in memory over a list of candidate objects and returns the POIDs of
 * those that match, in candidate order. The three execute variants differ only in how the
 * inherited filter is prepared: used as is, or rebuilt with operands starting with ':' replaced by
 * parameters taken by position or by name. Attribute values are read through bean introspection
 * only when the filter asks for them.
 */
package org.bradetia.objects;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.jeb.AttributeDescriptor;
import org.bradetia.jeb.AttributeExtractor;
import org.bradetia.jeb.ObjectSetRegistry;

/** A query evaluated in memory over candidate objects, giving the POIDs of those matching the filter. */
public abstract class LocalSearchQuery<T extends ObjectInstance> extends Query
{
    private static final long serialVersionUID = 1L;

    private final transient ObjectSetRegistry registry;
    protected Collection<T> candidates = new ArrayList<>();

    protected LocalSearchQuery(ObjectSetRegistry registry)
    {
        this.registry = registry;
    }

    public void setCandidates(Collection<? extends T> candidates)
    {
        // The candidates are copied, so later changes to the caller's collection do not affect the
        // query.
        this.candidates = new ArrayList<>(candidates);
    }

    protected List<POID> executeGeneric(Class<?> candidateType)
    {
        return select(candidateType, filter);
    }

    /** Operands ":0", ":1" … of the filter take the parameter values by position. */
    protected List<POID> executeWithArrayGeneric(Class<?> candidateType, Object[] parameters)
    {
        Map<String, Object> byIndex = new HashMap<>();
        for (int i = 0; parameters != null && i < parameters.length; i++)
        {
            // Positions become the string keys "0", "1" and so on; a filter (age EQUALS ":0") run
            // with [42] becomes (age EQUALS 42).
            byIndex.put(String.valueOf(i), parameters[i]);
        }
        return select(candidateType, bind(filter, byIndex));
    }

    /** Operands ":name" of the filter take the parameter values by name. */
    protected List<POID> executeWithMapGeneric(Class<?> candidateType, Map parameters)
    {
        return select(candidateType, bind(filter, parameters == null ? new HashMap<>() : parameters));
    }

    private List<POID> select(Class<?> candidateType, FilterExpression f)
    {
        List<POID> result = new ArrayList<>();
        for (T candidate : candidates)
        {
            // A candidate must be an instance of the requested type and, when the inherited type
            // is set, of that type too; a null filter selects every such candidate.
            if (candidateType.isInstance(candidate) && (type == null || type.isInstance(candidate))
                    && (f == null || f.matches(candidate, attributesOf(candidate))))
            {
                result.add(candidate.getPOID());
            }
        }
        return result;
    }

    private static Function<String, Object> attributesOf(Object candidate)
    {
        // An attribute is read only when the filter names it; an unknown name yields null, and a
        // failing getter aborts the whole search with IllegalStateException.
        return name ->
        {
            try
            {
                AttributeDescriptor d = AttributeExtractor.getAttributesViaBeanInfo(candidate.getClass()).get(name);
                return d == null ? null : d.getReadMethod().invoke(candidate);
            }
            catch (IntrospectionException | IllegalAccessException | InvocationTargetException ex)
            {
                throw new IllegalStateException("cannot read attribute " + name + " of " + candidate, ex);
            }
        };
    }

    private static FilterExpression bind(FilterExpression f, Map<?, ?> parameters)
    {
        if (f == null)
        {
            return null;
        }
        // Binding builds a new tree and leaves the stored filter untouched, so the query can run
        // again with other parameters.
        return new FilterExpression(f.getResultType(), bindOperand(f.getOp1(), parameters), f.getOperator(),
                bindOperand(f.getOp2(), parameters), f.getParameter());
    }

    private static Object bindOperand(Object op, Map<?, ?> parameters)
    {
        if (op instanceof FilterExpression)
        {
            return bind((FilterExpression) op, parameters);
        }
        if (op instanceof String && ((String) op).startsWith(":"))
        {
            String name = ((String) op).substring(1);
            // Checking containsKey rather than null lets a parameter be bound to null, while a
            // name with no entry at all is an error.
            if (!parameters.containsKey(name))
            {
                throw new IllegalArgumentException("no value for query parameter " + op);
            }
            return parameters.get(name);
        }
        return op;
    }
}
