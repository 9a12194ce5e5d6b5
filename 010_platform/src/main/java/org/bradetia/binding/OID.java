package org.bradetia.binding;

/** Object id with a printable full form. */
public interface OID
{
    /**
     * For a POID this is the form rcid#type#name$version.
     */
    String getFullID();
}
