package org.bradetia.rest.service.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.bradetia.rest.service.ca.cashell.CAShell;
import org.bradetia.rest.service.ca.expiry.ExpiryGuard;
import org.bradetia.util.io.TgFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The CA starter and the CA shell (test-mode streams) against the licence expiry (2020-04-02). */
class CAStartTest
{
    @TempDir
    Path tg;

    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeEach
    void pointTgFoldersAtTempDir()
    {
        System.setProperty(TgFile.TGSYS, tg.resolve("sys").toString());
        System.setProperty(TgFile.TGUSER, tg.resolve("user").toString());
    }

    @AfterEach
    void restore()
    {
        System.setIn(in);
        System.setOut(out);
        System.clearProperty(TgFile.TGSYS);
        System.clearProperty(TgFile.TGUSER);
    }

    @Test
    void starterRefusesWithTheExpiredLicence()
    {
        Throwable refusal = assertThrows(Throwable.class, () -> CAServiceStarter.main(new String[0]));
        assertEquals(Throwable.class, refusal.getClass());
        assertThrows(Throwable.class, ExpiryGuard::new);
    }

    /** CAManager's constructor runs init() before its licence check; init() refuses first (no CA keystore). */
    @Test
    void shellAsksForTheConfigAndTheManagerInitRefuses()
    {
        System.setIn(new ByteArrayInputStream("ca\nexit\n".getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(console, true));

        IllegalStateException refusal = assertThrows(IllegalStateException.class, () -> CAShell.main(new String[] {"-t"}));
        assertTrue(console.toString().contains("Please enter the config name"), console.toString());
        assertEquals("loadSecurity", refusal.getStackTrace()[0].getMethodName());
    }
}
