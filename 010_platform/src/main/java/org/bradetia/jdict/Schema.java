package org.bradetia.jdict;

/** The schema document a package of the type dictionary was read from. */
public interface Schema
{
    /**
     * This is the version attribute of the schema root, or null when the root has none.
     */
    String getVersion();
}
