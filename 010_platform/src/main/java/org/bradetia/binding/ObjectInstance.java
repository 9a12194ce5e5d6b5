package org.bradetia.binding;

/** An object identified by a POID and bound to an API type. */
public interface ObjectInstance extends Comparable<ObjectInstance>
{
    POID getPOID();

    /**
     * For a map-backed proxy this is the interface passed to BindingFactory.
     */
    Class getAPIClass();

    boolean isCommitted();
}
