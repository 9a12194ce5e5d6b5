/*
 * Represents a participant of a process model, with at most one instance per matching name within
 * a ProcessModelClientImpl. Participants live in the model's mechanism collection: the constructor
 * adds them with addMechanism and lookup searches getMechanisms, so both sides must use the same
 * collection.
 */
package org.bradetia.rest.client.meta.model;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Participant;

public class ParticipantClientImpl extends ErmObjectStub implements Participant {

    static private final Logger log = Logger.getLogger(ParticipantClientImpl.class);
    private final ProcessModelClientImpl processModel;

    private ParticipantClientImpl(ProcessModelClientImpl processModel, String rcid, String name, String vts) {
        super(new POID<Participant>(rcid, Participant.class, name, vts));
        this.processModel = processModel;
        // Without this registration lookup would not find the participant and of would create a
        // new one on each call.
        this.processModel.addMechanism(this);
    }

    static public ParticipantClientImpl lookup(ProcessModelClientImpl processModel, String id) {
        return (ParticipantClientImpl) processModel.getMechanisms().stream().filter(e -> e.getCommonName().equals(id)).findFirst().orElse(null);
    }

    // Returns the instance already registered under this name, or creates and registers a new one.
    static public ParticipantClientImpl of(ProcessModelClientImpl processModel, String rcid, String name, String vts) {
        ParticipantClientImpl cachedP = lookup(processModel, name);
        if (cachedP == null) {
            cachedP = new ParticipantClientImpl(processModel, rcid, name, vts);
        }
        return cachedP;
    }
}
