/*
 * Holds the state shared by early-bound ERM objects: a fixed POID and object set, a commit flag,
 * names, aliases, extended attributes and parents. Subclasses keep attributes in fields, which
 * setAttributeValue writes by name through reflection. References given only as a POID are
 * recorded with setReference. Getters pass the current field value through resolve, which swaps in
 * the referenced object the first time it is read.
 */
package org.bradetia.binding.erm.tgeb;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.bradetia.binding.AttributeAccessor;
import org.bradetia.binding.ObjectInstance;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.KeyValue;
import org.bradetia.jeb.EarlyBoundObject;
import org.bradetia.jeb.ObjectSet;

/**
 * Base of the early-bound ERM implementation classes: identity, names, aliases and attribute access by
 * field name. A reference set by POID is kept aside and resolved through the object set when first read.
 */
public abstract class ErmObjectTGEBImpl implements EarlyBoundObject, AttributeAccessor
{
    private final POID poid;
    private final ObjectSet objectSet;
    /**
     * Pending references keyed by attribute name; an entry lives only until the matching getter
     * calls resolve.
     */
    private final Map<String, POID> references = new HashMap<>();
    /**
     * Starts false; commit sets it and nothing in this class clears it.
     */
    private boolean committed;

    protected String commonName;
    protected String description;
    protected String pathName;
    protected List<KeyValue> aliases = new ArrayList<>();
    protected List<KeyValue> extendedAttributes = new ArrayList<>();
    protected List<Object> parents = new ArrayList<>();

    protected ErmObjectTGEBImpl( POID poid, ObjectSet objectSet )
    {
        this.poid = poid;
        this.objectSet = objectSet;
    }

    @Override
    public POID getPOID()
    {
        return poid;
    }

    @Override
    public Class getAPIClass()
    {
        return poid.getType();
    }

    @Override
    public ObjectSet getObjectSet()
    {
        return objectSet;
    }

    @Override
    public boolean isProxy()
    {
        return false;
    }

    @Override
    public boolean isCommitted()
    {
        return committed;
    }

    @Override
    public void commit()
    {
        committed = true;
    }

    @Override
    public int compareTo( ObjectInstance o )
    {
        return poid.compareTo( o.getPOID() );
    }

    public String getCommonName()
    {
        // Falls back to the POID's object name while no common name has been set.
        return commonName == null ? poid.getObjectName() : commonName;
    }

    public void setCommonName( String commonName )
    {
        this.commonName = commonName;
    }

    public String getDescription()
    {
        return description;
    }

    public String getPathName()
    {
        // Same fallback, here to the POID's name.
        return pathName == null ? poid.getName() : pathName;
    }

    public List<KeyValue> getAliases()
    {
        return aliases;
    }

    public void setAliases( Collection aliases )
    {
        // Copies the given collection, so later changes to the caller's collection are not seen; a
        // null argument throws NullPointerException.
        this.aliases = new ArrayList<>( aliases );
    }

    public void setExtendedAttributes( Collection extendedAttributes )
    {
        this.extendedAttributes = new ArrayList<>( extendedAttributes );
    }

    public void setParents( Collection parents )
    {
        this.parents = new ArrayList<>( parents );
    }

    @Override
    public void setAttributeValue( Class type, String attrName, Object value ) throws IllegalStateException
    {
        // With forceAccess true, FieldUtils also searches superclasses and opens private fields,
        // so a subclass's private field is found by its name.
        final Field field = FieldUtils.getField( getClass(), attrName, true );
        if ( field == null )
            throw new IllegalStateException( "no attribute " + attrName + " in " + getClass().getSimpleName() );
        try
        {
            // A value of the wrong type makes Field.set throw IllegalArgumentException, which is
            // rethrown as IllegalStateException naming the POID.
            field.set( this, value );
        }
        catch ( IllegalAccessException | IllegalArgumentException ex )
        {
            throw new IllegalStateException( "cannot assign value to " + attrName + " of " + poid, ex );
        }
    }

    @Override
    public Boolean isWritable( String attrName )
    {
        // Writable means only that a field of that name exists, which is exactly what
        // setAttributeValue can assign.
        return FieldUtils.getField( getClass(), attrName, true ) != null;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + poid + "]";
    }

    /** Keeps a reference to the object with POID {@code target} for attribute {@code attrName}. */
    protected void setReference( String attrName, POID target )
    {
        references.put( attrName, target );
    }

    /** The current value, or the object a pending reference of the attribute resolves to. */
    @SuppressWarnings( "unchecked" )
    protected <V> V resolve( String attrName, V current )
    {
        // Uses remove rather than get so each reference is resolved once; later reads return the
        // field the caller stored the result in.
        final POID target = references.remove( attrName );
        return target == null ? current : (V) resolveObjRef( target );
    }
}
