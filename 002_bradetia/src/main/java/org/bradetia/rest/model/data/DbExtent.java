/*
 * Describes a stored extent: an id, its owning context and a type name.
 */
package org.bradetia.rest.model.data;

public interface DbExtent extends DbEntry {
    String getId();

    DbContext getContext();

    String getTypeName();
}
