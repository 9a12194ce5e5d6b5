package org.bradetia.util.logical;

/** Operators of filter expressions: the LDAP filter operators plus AFTER for ordered values. */
public enum LogicalOperator
{
    AND,
    OR,
    NOT,
    EQUALS,
    LESS_OR_EQUAL,
    GREATER_OR_EQUAL,
    APPROX,
    /** Value with '*' wildcards. */
    LIKE,
    /** Attribute has any value. */
    PRESENT,
    /**
     * Has no LDAP filter counterpart; it compares ordered values.
     */
    AFTER
}
