/*
 * Backs a dynamic proxy made by BindingFactory. invoke first dispatches on the method name and
 * argument count to identity and object-set calls, then to the interface's default methods. Any
 * other no-argument getX or isX call reads from the attribute map, and a setX call writes to it.
 * Each proxy has its own handler, so its attribute map and committed flag persist across every
 * call on that proxy.
 */
package org.bradetia.binding;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;
import org.bradetia.util.StringHelper;

import com.google.common.base.Defaults;

/**
 * Answers the calls on an object made by {@link BindingFactory}: getters and setters read and write a map
 * of attribute values; a setter {@code setX(POID, String)} stores a reference resolved when {@code getX()}
 * is called.
 */
class AttributeMapHandler implements InvocationHandler
{
    private final Class<?> type;
    private final ObjectSet objectSet;
    private final POID poid;
    private final Map<String, Object> attributes = new HashMap<>();
    private boolean committed;

    AttributeMapHandler( Class<?> type, ObjectSet objectSet, POID poid )
    {
        this.type = type;
        this.objectSet = objectSet;
        this.poid = poid;
    }

    @Override
    public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable
    {
        final String name = method.getName();
        final int argc = args == null ? 0 : args.length;
        // The switch key joins name and argument count, so setAttributeValue(cls, "x", 5) becomes
        // "setAttributeValue/3" and stores 5 under "x", ignoring the class argument.
        switch ( name + "/" + argc )
        {
            case "equals/1":
                return proxy == args[0];
            case "hashCode/0":
                return System.identityHashCode( proxy );
            case "toString/0":
                return type.getSimpleName() + "[" + poid + "]";
            case "getPOID/0":
                return poid;
            case "getAPIClass/0":
                return type;
            case "getObjectSet/0":
                return objectSet;
            case "isProxy/0":
                return false;
            case "isCommitted/0":
                return committed;
            case "commit/0":
                committed = true;
                return null;
            case "compareTo/1":
                return poid.compareTo( ( (ObjectInstance) args[0] ).getPOID() );
            case "setAttributeValue/3":
                attributes.put( (String) args[1], args[2] );
                return null;
            case "isWritable/1":
                return hasSetter( (String) args[0] );
            case "getCommonName/0":
                // Until a commonName attribute is set, this falls back to the last level of the
                // POID name, so a name of "a/b" gives "b".
                return attributes.getOrDefault( "commonName", poid.getObjectName() );
            case "getPathName/0":
                return attributes.getOrDefault( "pathName", poid.getName() );
            default:
                break;
        }
        if ( method.isDefault() )
            return InvocationHandler.invokeDefault( proxy, method, args );
        // By operator precedence this means either a get prefix with more to follow or an is
        // prefix with more to follow, so a bare get() or is() falls through to the exception.
        if ( argc == 0 && ( name.startsWith( "get" ) && name.length() > 3 || name.startsWith( "is" ) && name.length() > 2 ) )
            return get( (EarlyBoundObject) proxy, attributeName( name ), method.getReturnType() );
        if ( name.startsWith( "set" ) && name.length() > 3 && ( argc == 1 || argc == 2 && args[0] instanceof POID ) )
        {
            // With one argument, a POID is stored as a reference only if the declared parameter
            // type is exactly POID. The two-argument setX(POID, String) always stores a reference,
            // and its string is discarded.
            final boolean byPOID = args[0] instanceof POID && ( argc == 2 || method.getParameterTypes()[0] == POID.class );
            attributes.put( attributeName( name ), byPOID ? new Reference( (POID) args[0] ) : args[0] );
            return null;
        }
        throw new UnsupportedOperationException( "no attribute accessor: " + method );
    }

    private Object get( EarlyBoundObject self, String attribute, Class<?> valueType )
    {
        Object value = attributes.get( attribute );
        // The resolved object replaces the Reference in the map, so resolveObjRef runs only on the
        // first read.
        if ( value instanceof Reference )
        {
            value = self.resolveObjRef( ( (Reference) value ).target );
            attributes.put( attribute, value );
        }
        if ( value != null )
            return value;
        // A missing primitive yields its default, such as 0 or false, without being stored. A
        // missing Set, List or Collection is created empty and stored, so later additions by the
        // caller persist.
        if ( valueType.isPrimitive() )
            return Defaults.defaultValue( valueType );
        if ( valueType == Set.class )
            value = new HashSet<>();
        else if ( valueType == List.class || valueType == Collection.class )
            value = new ArrayList<>();
        else
            return null;
        attributes.put( attribute, value );
        return value;
    }

    private boolean hasSetter( String attribute )
    {
        final String setter = "set" + StringHelper.toFirstCharUpperCase( attribute );
        // Matches on name alone, whatever the parameters, among all public methods of the type,
        // including inherited ones.
        return Arrays.stream( type.getMethods() ).anyMatch( m -> m.getName().equals( setter ) );
    }

    private static String attributeName( String accessor )
    {
        // Drops the is or get/set prefix and lowercases the next letter, so getCommonName and
        // setCommonName both map to commonName.
        return StringUtils.uncapitalize( accessor.substring( accessor.startsWith( "is" ) ? 2 : 3 ) );
    }

    /** Reference to an object given by POID, resolved on first read. */
    private static final class Reference
    {
        private final POID target;

        Reference( POID target )
        {
            this.target = target;
        }
    }
}
