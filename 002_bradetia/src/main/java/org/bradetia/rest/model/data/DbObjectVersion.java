package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.net.URI;
import java.util.Optional;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;

public interface DbObjectVersion<T extends BoundObjectInstance> extends DbEntry {
    /**
     * Returns a string intended for use as a database record ID,
     * for example the "_id" field in MongoDB.
     */
    String getId();

    @Override
    @Transient
    URI getURI();

    @Transient
    POID<T> getPOID();

    DbObject getObject();

    String getSource();

    String getVersion();

    /**
     * Returns the version key of this object version.
     */
    String getVKey();


    // derived fields:

    T getContent();

    /**
     * Each derived field goes object, then extent, then context. A null at any link yields null
     * rather than an exception.
     */
    @Transient
    default DbExtent getExtent(){
        return Optional.ofNullable(getObject()).map(DbObject::getExtent).orElse(null);
    }

    @Transient
    default String getName(){
        return Optional.ofNullable(getObject()).map(DbObject::getName).orElse(null);
    }


    @Transient
    default DbContext getContext(){
        // Delegates to DbObject.getContext, so a missing extent also yields null here.
        return Optional.ofNullable(getObject()).map(DbObject::getContext).orElse(null);
    }

    @Transient
    default String getTypeName(){
        return Optional.ofNullable(getObject()).map(DbObject::getTypeName).orElse(null);
    }
}
