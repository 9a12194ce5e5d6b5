/*
 * Describes an identified, timestamped query result whose DbObjectVersion items can be read as a
 * list, counted or iterated.
 */
package org.bradetia.rest.model.data;

import java.util.Iterator;
import java.util.List;

import org.bradetia.util.TimeStamp;

public interface DbQueryResult extends Iterable<DbObjectVersion> {
    String getId();

    TimeStamp getTimestamp();

    int size();

    List<DbObjectVersion> getItems();

    boolean isEmpty();

    @Override
    Iterator<DbObjectVersion> iterator();
}
