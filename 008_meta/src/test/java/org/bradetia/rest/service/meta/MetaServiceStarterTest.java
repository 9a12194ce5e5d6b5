package org.bradetia.rest.service.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bradetia.rest.client.meta.model.IdefActivityClientImpl;
import org.bradetia.rest.client.meta.model.IdefFlowBundleClientImpl;
import org.bradetia.rest.client.meta.model.ParticipantClientImpl;
import org.bradetia.rest.client.meta.model.ProcessModelClientImpl;
import org.junit.jupiter.api.Test;

/** The licensed meta service refuses to start after its expiry date (2020-04-02); its client model. */
class MetaServiceStarterTest
{
    @Test
    void mainRefusesAtTheLicenceCheck()
    {
        Throwable refusal = assertThrows(Throwable.class, () -> MetaServiceStarter.main(new String[0]));
        // the check throws a bare Throwable before any server is set up
        assertEquals(Throwable.class, refusal.getClass());
        assertEquals("", refusal.getMessage());
    }

    /** As the client's deserializer builds a process model: activities keep their name, flow bundles and mechanisms are found again by name. */
    @Test
    void clientModelFindsFlowBundlesAndMechanismsByTheirName()
    {
        ProcessModelClientImpl model = new ProcessModelClientImpl("model", "1");
        assertEquals("step", IdefActivityClientImpl.of(model, "rcid", "step", "1").getName());
        IdefFlowBundleClientImpl bundle = IdefFlowBundleClientImpl.of(model, "rcid", "step", "1");
        assertSame(bundle, IdefFlowBundleClientImpl.of(model, "rcid", "step", "1"));
        ParticipantClientImpl participant = ParticipantClientImpl.of(model, "rcid", "crew", "1");
        assertSame(participant, ParticipantClientImpl.of(model, "rcid", "crew", "1"));
        assertEquals(1, model.getFlowBundles().size());
        assertEquals(1, model.getMechanisms().size());
    }
}
