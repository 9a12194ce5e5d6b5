package org.bradetia.binding.erm;

/** Type of the value of a key/value pair. */
public enum ValueType
{
    /**
     * Declaration order fixes ordinal() and compareTo; reordering the constants changes both.
     */
    T_STRING, T_OBJECT, T_OBJECT_LIST
}
