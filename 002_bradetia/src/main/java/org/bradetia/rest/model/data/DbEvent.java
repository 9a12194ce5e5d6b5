/*
 * Describes a stored event with a POID, an owning event log and named state values; its event type
 * is the name of its category.
 */
package org.bradetia.rest.model.data;

import java.beans.Transient;
import java.util.Map;

import org.bradetia.binding.POID;
import org.bradetia.directory.event.Event;

public interface DbEvent extends Event, DbEntry {
    @Transient
    POID getPOID();

    DbEventLog getDbEventLog();

    default String getEventType(){
        return getCategory().getName();
    }

    String getStateName();

    Map<String,Object> getStateValues();

}
