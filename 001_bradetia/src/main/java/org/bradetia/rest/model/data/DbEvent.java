/*
 * Declares an event stored in the database, linked to its event log and carrying a named state
 * with its values; getEventType defaults to the name of the event's category.
 */
package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.util.Map;

import org.bradetia.binding.POID;
import org.bradetia.directory.event.Event;

public interface DbEvent extends Event, DbEntry {

    @Transient
    POID getPOID();

    public DbEventLog getDbEventLog();

    public String getStateName();

    public Map<String, Object> getStateValues();

    public default String getEventType() {
        return getCategory().getName();
    }

}
