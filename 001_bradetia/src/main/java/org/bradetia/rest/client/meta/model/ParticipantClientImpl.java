/*
 * Client-side model of a participant, obtained through of. The lookup method asks the process
 * model for the object under the id. Only when that yields null is a new instance built,
 * registered with the model through addMechanism and checked against a fixed instant. Besides the
 * identity it passes to its base class, it holds only the owning model.
 */
package org.bradetia.rest.client.meta.model;

import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Participant;

public class ParticipantClientImpl extends ErmObjectStub implements Participant {
    private final ProcessModelClientImpl processModel;

    public static ParticipantClientImpl of(ProcessModelClientImpl processModel, String namespace, String id, String version) {
        ParticipantClientImpl t = lookup(processModel, id);
        if (null == t) t = new ParticipantClientImpl(processModel, namespace, id, version);
        return t;
    }

    private static final Logger log =
            Logger.getLogger(ParticipantClientImpl.class);

    public static ParticipantClientImpl lookup(final ProcessModelClientImpl processModel, final String id) {
        return (ParticipantClientImpl) processModel.getActivity(id);
    }

    private ParticipantClientImpl(final ProcessModelClientImpl processModel, final String namespace, final String id, final String version) {
        super(new POID(namespace, Participant.class, id, version));
        try {
            this.processModel = processModel;
            processModel.addMechanism(this);
            // refuse to work after the expiry date
            Date d = new Date(1585778400628L);
            // Compares the current system time with the fixed millisecond instant; the Throwable
            // is caught below and rethrown unchanged.
            if ((new Date()).after(d)) throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        } catch (Throwable t) { throw sneakyThrow(t); }
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast rethrows the original throwable, with T inferred as RuntimeException at
        // the call site.
        throw (T) thrown;
    }
}
