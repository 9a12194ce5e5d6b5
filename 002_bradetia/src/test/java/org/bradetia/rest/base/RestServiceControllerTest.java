package org.bradetia.rest.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The controller's start of the basic test service and its argument rules.
 */
public class RestServiceControllerTest
{
    @Test
    public void basicTestServiceStartRefusesAtLicenceCheck()
    {
        Throwable refusal = assertThrows(Throwable.class, () -> RestServiceController.createService(
                new String[] { "--service", "BasicTestService", "--mode", "DEBUG_NOAUTH_NOTLS", "-C", "basicTest" }));
        assertTrue(Arrays.stream(refusal.getStackTrace())
                .anyMatch(e -> e.getClassName().equals(CrossDomainFilter.class.getName())), "licence refusal expected");
    }

    @Test
    public void argumentRules()
    {
        assertEquals("unknown service type NoSuchService", assertThrows(IllegalArgumentException.class,
                () -> RestServiceController.createService(new String[] { "--service", "NoSuchService" })).getMessage());
        assertEquals("no --service option was used to specify type of service", assertThrows(IllegalArgumentException.class,
                () -> RestServiceController.createService(new String[] { "--mode", "DEBUG_NOAUTH_NOTLS" })).getMessage());
        assertEquals(RestServiceController.MODE.DEBUG_NOAUTH_NOTLS, RestServiceController.MODE.fromString("debug_noauth_notls"));
        assertThrows(IllegalArgumentException.class, () -> RestServiceController.MODE.fromString("TESTING"));
    }
}
