package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.util.Optional;

public interface DbObject extends DbEntry {
    /**
     * Returns a string intended for use as a database record ID,
     * for example the "_id" field in MongoDB.
     */
    String getId();

    DbExtent getExtent();

    String getName();


    // derived fields:

    @Transient
    default DbContext getContext(){
        // Null when there is no extent, or when the extent has no context.
        return Optional.ofNullable(getExtent()).map(DbExtent::getContext).orElse(null);
    }

    @Transient
    default String getTypeName(){
        // Null when there is no extent, or when the extent has no type name.
        return Optional.ofNullable(getExtent()).map(DbExtent::getTypeName).orElse(null);
    }

}
