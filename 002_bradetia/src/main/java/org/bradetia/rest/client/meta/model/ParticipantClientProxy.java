/*
 * Stands in for a participant of a process model and resolves to the matching
 * ParticipantClientImpl through the inherited resolve(String), using the "/processModels/" prefix.
 * It adds no accessors of its own.
 */
package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.time.Instant;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Participant;
import org.bradetia.rest.model.meta.IdefActivity;

public class ParticipantClientProxy extends ErmObjectStubProxy<ParticipantClientImpl> implements Participant {
    static private final Logger log = Logger.getLogger(ParticipantClientProxy.class);

    public ParticipantClientProxy(URI href, String source, String id, Instant timestamp) {
        super(IdefActivity.class, href, source, id, timestamp);
    }

    @Override
    protected ParticipantClientImpl resolve() {
        return resolve("/processModels/");
    }
}
