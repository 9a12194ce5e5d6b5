package org.bradetia.binding;

/** Access to the attributes of an object by name. */
public interface AttributeAccessor
{
    void setAttributeValue( Class type, String attrName, Object value ) throws IllegalStateException;

    /**
     * The answer is a boxed Boolean. The map-backed handler answers by looking for a public setter
     * with the capitalised name.
     */
    Boolean isWritable( String attrName );
}
