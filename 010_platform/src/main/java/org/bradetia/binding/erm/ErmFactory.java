package org.bradetia.binding.erm;

import org.bradetia.binding.BindingFactory;
import org.bradetia.binding.POID;
import org.bradetia.jeb.ObjectSet;

/** Creates ERM objects in an object set (see {@link BindingFactory}). */
public final class ErmFactory
{
    /**
     * Holds only static methods and cannot be instantiated.
     */
    private ErmFactory()
    {
    }

    /** Creates a new ERM object named {@code name} in the source of the object set. */
    public static <T> T create( Class<T> type, ObjectSet os, String name )
    {
        // Both create overloads pass their arguments unchanged to BindingFactory, so its rules for
        // names and POIDs apply.
        return BindingFactory.create( type, os, name );
    }

    /** Creates the ERM object with the given POID. */
    public static <T> T create( Class<T> type, ObjectSet os, POID poid )
    {
        return BindingFactory.create( type, os, poid );
    }

    /** Creates a key/value pair named {@code name} (the set may be null). */
    public static KeyValue newKeyValue( ObjectSet os, String name )
    {
        return create( KeyValue.class, os, name );
    }
}
