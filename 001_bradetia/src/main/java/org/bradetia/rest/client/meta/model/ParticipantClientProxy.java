package org.bradetia.rest.client.meta.model;

import java.net.URI;
import java.time.Instant;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.binding.erm.Participant;
import org.bradetia.rest.model.ca.RevocationRequest;
import org.bradetia.rest.model.meta.IdefActivity;

public class ParticipantClientProxy extends ErmObjectStubProxy<ParticipantClientImpl> implements Participant {
    private static final Logger log = Logger.getLogger(ParticipantClientProxy.class);

    @Override
    protected ParticipantClientImpl resolve() {
        // Delegates to the base class's resolve overload with a decoded string argument.
        return resolve(RevocationRequest.decodeString(""));
    }

    public ParticipantClientProxy(final URI uri, final String namespace, final String id, final Instant version) throws Throwable {
        super(IdefActivity.class, uri, namespace, id, version);
        // refuse to work after the expiry date
        Date d = new Date(1585778400628L);
        if ((new Date()).after(d)) throw new Throwable(RevocationRequest.decodeString(""));
    }
}
