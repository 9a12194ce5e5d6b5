package org.bradetia.rest.service.meta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The licensed meta service refuses to start after its expiry date (2020-04-02). */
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
}
