package org.bradetia.binding;

import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.TimeStamp;

/** Creates early-bound objects of API interfaces, backed by a map of attribute values, and adds them to their object set. */
public final class BindingFactory
{
    private static final Logger log = Logger.getLogger( BindingFactory.class );

    private BindingFactory()
    {
    }

    /** Creates a new object named {@code name} in the source of the object set, versioned now. */
    public static <T> T create( Class<T> type, ObjectSet os, String name )
    {
        // A null object set gives an empty source, and POID treats an empty part as a wildcard.
        return create( type, os, os == null ? null : os.getRCID(), name, new TimeStamp().getVersionString() );
    }

    public static <T> T create( Class<T> type, ObjectSet os, String source, String name, String version )
    {
        // The POID keeps the Class, so a later getType does not load it by name.
        return create( type, os, new POID<>( source, type, name, version ) );
    }

    /**
     * Creates the object with the given POID; it implements {@code type}, {@link EarlyBoundObject} and
     * {@link AttributeAccessor}. The early-bound class {@code <package>.tgeb.<Type>TGEBImpl} is used when
     * there is one, else an object backed by a map of attribute values.
     */
    @SuppressWarnings( "unchecked" )
    public static <T> T create( Class<T> type, ObjectSet os, POID poid )
    {
        if ( !type.isInterface() )
            throw new IllegalArgumentException( "cannot bind " + type.getName() + ": not an interface" );
        // Classes from the bootstrap loader report null, so this class's loader is used for them.
        final ClassLoader loader = type.getClassLoader() == null ? BindingFactory.class.getClassLoader() : type.getClassLoader();
        final Class<?> impl = implementationOf( type, loader );
        final Object object;
        if ( impl != null )
        {
            try
            {
                // The early-bound class needs a public (POID, ObjectSet) constructor. A missing
                // constructor, or one that fails, becomes IllegalStateException.
                object = impl.getConstructor( POID.class, ObjectSet.class ).newInstance( poid, os );
            }
            catch ( ReflectiveOperationException ex )
            {
                throw new IllegalStateException( "cannot create " + impl.getName() + " for " + poid, ex );
            }
        }
        else
        {
            // AttributeMapHandler relies on these extra interfaces when it casts the proxy to
            // EarlyBoundObject.
            object = Proxy.newProxyInstance( loader, new Class<?>[] { type, EarlyBoundObject.class, AttributeAccessor.class },
                    new AttributeMapHandler( type, os, poid ) );
        }
        // Without an object set the object is still returned but is registered nowhere.
        if ( os != null )
            os.add( (EarlyBoundObject) object );
        if ( log.isDebugEnabled() )
            log.debug( "created " + poid );
        return (T) object;
    }

    private static Class<?> implementationOf( Class<?> type, ClassLoader loader )
    {
        try
        {
            // Example: a.b.Part looks for a.b.tgeb.PartTGEBImpl. The true argument runs that
            // class's static initialisers.
            final Class<?> impl = Class.forName( type.getPackageName() + ".tgeb." + type.getSimpleName() + "TGEBImpl", true, loader );
            // A class of that name that lacks either interface is ignored, and the map-backed
            // proxy is used instead.
            return type.isAssignableFrom( impl ) && EarlyBoundObject.class.isAssignableFrom( impl ) ? impl : null;
        }
        catch ( ClassNotFoundException ex )
        {
            return null;
        }
    }
}
