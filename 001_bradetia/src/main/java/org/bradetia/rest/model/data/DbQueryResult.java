/*
 * Declares a query result as an iterable list of object versions, with an identifier, a timestamp,
 * and size and emptiness checks.
 */
package org.bradetia.rest.model.data;

import java.util.Iterator;
import java.util.List;

import org.bradetia.util.TimeStamp;

public interface DbQueryResult extends Iterable<DbObjectVersion> {

    public List<DbObjectVersion> getItems();

    public boolean isEmpty();

    public TimeStamp getTimestamp();

    public String getId();

    @Override
    public Iterator<DbObjectVersion> iterator();

    public int size();
}
