/*
 * A read-only view of a logged event: its identifier, category, priority, current state, time,
 * source, initiating principal, target names and digest.
 */
package org.bradetia.directory.event;

import java.security.Principal;
import java.util.Set;

import org.bradetia.binding.POID;
import org.bradetia.util.TimeStamp;

/** An event logged in a context's event log. */
public interface Event
{
    POID getPOID();

    EventCategory getCategory();

    Priority getPriority();

    State getState();

    TimeStamp getTimeStamp();

    Object getSource();

    Principal getInitiator();

    Set<String> getTargets();

    String getDigest();
}
