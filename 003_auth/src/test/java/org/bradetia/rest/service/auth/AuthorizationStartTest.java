package org.bradetia.rest.service.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The auth service's start, which refuses after the licence expiry (2020-04-02). */
class AuthorizationStartTest
{
    @Test
    void starterRefusesWithTheExpiredLicence()
    {
        Throwable refusal = assertThrows(Throwable.class, () -> AuthorizationServiceStarter.main(new String[0]));
        assertEquals(Throwable.class, refusal.getClass());
        assertEquals(StringDecoder.decode(""), refusal.getMessage());
    }

    @Test
    void licenceHoldersRefuseToBeCreated()
    {
        Throwable refusal = assertThrows(Throwable.class, License::new);
        assertEquals("LICENSE HAS EXPIRED ON 2020/04/02!", refusal.getMessage());
        assertThrows(Throwable.class, KeyManager::new);
    }
}
