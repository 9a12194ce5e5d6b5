/*
 * Pairs a string key with a string value whose kind is given by a ValueType through getTypeX.
 */
package org.bradetia.binding.erm;

/** Typed key/value pair. */
public interface KeyValue extends ErmObject
{
    String getKey();

    void setKey( String key );

    ValueType getTypeX();

    void setTypeX( ValueType type );

    String getValue();

    void setValue( String value );
}
