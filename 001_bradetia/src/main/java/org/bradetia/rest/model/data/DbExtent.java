/*
 * Declares a typed extent of database objects that belongs to one context.
 */
package org.bradetia.rest.model.data;

public interface DbExtent extends DbEntry {

    public String getTypeName();

    public String getId();

    public DbContext getContext();

}
