/*
 * Declares a named database object inside an extent. Its default type name and context are read
 * through getExtent, and both come back null when the object has no extent.
 */
package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.util.Optional;

public interface DbObject extends DbEntry {

    public String getName();

    public String getId();

    public DbExtent getExtent();

    @Transient
    public default String getTypeName() {
        return Optional.ofNullable(getExtent())
                .map(DbExtent::getTypeName)
                .orElse(null);
    }

    @Transient
    public default DbContext getContext() {
        return Optional.ofNullable(getExtent())
                .map(DbExtent::getContext)
                .orElse(null);
    }
}
