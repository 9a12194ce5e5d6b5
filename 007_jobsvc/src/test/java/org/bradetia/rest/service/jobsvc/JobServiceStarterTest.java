package org.bradetia.rest.service.jobsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The licensed job service refuses to start after its expiry date (2020-04-02). */
class JobServiceStarterTest
{
    @Test
    void mainRefusesAtTheLicenceCheck()
    {
        // Passing Throwable.class to assertThrows accepts anything thrown; the next line pins the
        // exact class, so a subclass fails.
        Throwable refusal = assertThrows(Throwable.class, () -> JobServiceStarter.main(new String[0]));
        // the check throws a bare Throwable before any server is set up
        assertEquals(Throwable.class, refusal.getClass());
        assertEquals("", refusal.getMessage());
    }
}
