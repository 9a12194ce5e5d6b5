/*
 * Declares one version of a stored object, holding content of type T with a version key, a source
 * and a version label. The default name, type name, extent and context go through getObject and
 * then DbObject's own methods. Each therefore returns null when the object is missing, and the
 * last two also when its extent is missing.
 */
package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.net.URI;
import java.util.Optional;

import org.bradetia.binding.BoundObjectInstance;
import org.bradetia.binding.POID;

public interface DbObjectVersion<T extends BoundObjectInstance> extends DbEntry {

    @Transient
    public POID<T> getPOID();

    public String getVKey();

    public String getId();

    public String getSource();

    public String getVersion();

    public T getContent();

    public DbObject getObject();

    @Transient
    public default String getName() {
        return Optional.ofNullable(getObject())
                .map(DbObject::getName)
                .orElse(null);
    }

    @Transient
    public default String getTypeName() {
        return Optional.ofNullable(getObject())
                .map(DbObject::getTypeName)
                .orElse(null);
    }

    @Transient
    public default DbExtent getExtent() {
        return Optional.ofNullable(getObject())
                .map(DbObject::getExtent)
                .orElse(null);
    }

    @Transient
    public default DbContext getContext() {
        return Optional.ofNullable(getObject())
                .map(DbObject::getContext)
                .orElse(null);
    }

    @Transient
    @Override
    public URI getURI();
}
