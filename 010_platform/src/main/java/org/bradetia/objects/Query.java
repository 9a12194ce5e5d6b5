package org.bradetia.objects;

import java.io.Serializable;
import java.util.Map;

/** A query over objects of a type, restricted by a filter expression. */
public abstract class Query implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** How much of a matching object a query loads: FULL loads the whole object. */
    public enum Mode
    {
        /**
         * FULL is the only mode.
         */
        FULL
    }

    /** The type of the result objects; null means any. */
    protected Class<?> type;
    /**
     * May be null. LocalSearchQuery then matches every candidate of the type.
     */
    protected FilterExpression filter;

    public void setFilter(FilterExpression filter)
    {
        this.filter = filter;
    }

    public abstract Object execute();

    public abstract Object executeWithArray(Object[] parameters);

    public abstract Object executeWithMap(Map parameters);
}
