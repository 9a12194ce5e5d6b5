/*
 * Starts the data service through RestServiceController with the "dataService" configuration and
 * expects the start to be refused, with CrossDomainFilter in the stack trace. It then reads the
 * directory at localhost:31389 and checks the organization, the project and its ship product.
 * Other tests build DataService directly: a second registration under the same source id must
 * fail, and a properties file that places a shipyard or ship without its organization or project
 * must make the constructor throw.
 */
package org.bradetia.rest.service.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Ship;
import org.bradetia.directory.InformationDirectory;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.NoEntryFoundException;
import org.bradetia.directory.schema.Adapter;
import org.bradetia.directory.schema.Project;
import org.bradetia.rest.base.CrossDomainFilter;
import org.bradetia.rest.base.RestServiceController;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data service's start with the shipped configuration, and its configuration rules.
 */
public class DataServiceTest
{
    @Test
    public void startCreatesContextsAndRefusesAtLicenceCheck() throws Exception
    {
        // Registers the class before createService is given its simple name after --service.
        RestServiceController.addServiceType(DataService.class);
        Throwable refusal = assertThrows(Throwable.class, () -> RestServiceController.createService(
                new String[] { "--service", "DataService", "--mode", "DEBUG_NOAUTH_NOTLS", "-C", "dataService" }));
        // The refusal is recognised only by a frame of CrossDomainFilter in its stack trace.
        // Neither its type nor its message is checked, so any Throwable is caught.
        assertTrue(Arrays.stream(refusal.getStackTrace())
                .anyMatch(e -> e.getClassName().equals(CrossDomainFilter.class.getName())), "licence refusal expected");

        // These lookups run after the refused start, so the organization, project and product must
        // be in the directory even though the service did not come up.
        InformationDirectory infoDir = InformationServer.connect(new URI("ldap://localhost:31389/,o=example"), "ldap", "none".toCharArray());
        assertNotNull(infoDir.lookupOrganizationByName("SampleOrg"));
        Project project = infoDir.lookupProjectByName("SampleProject");
        assertNotNull(project);
        // The product is looked up by a POID built from the Ship class name and the name
        // SampleShip.
        assertNotNull(project.getProduct(new POID("", Ship.class.getName(), "SampleShip", "")));
    }

    @Test
    public void aSourceRegistersUnderItsOwnIdOnlyOnce() throws Exception
    {
        DataService service = new DataService(RestServiceController.MODE.DEBUG_NOAUTH_NOTLS, "dataService", Level.WARN);
        // registerSource takes a database instance id, so the id is first resolved from the
        // project's context name.
        String dbId = service.getDbInstanceIdByContextName("SampleProject");
        Adapter source = service.registerSource(dbId, "src-1", "SampleProject", "a source", "1", "app", "1", "localhost");
        assertEquals("src-1", source.getRCID());
        // Registering the same id "src-1" a second time throws NoEntryFoundException.
        assertThrows(NoEntryFoundException.class,
                () -> service.registerSource(dbId, "src-1", "SampleProject", "a source", "1", "app", "1", "localhost"));
    }

    @Test
    public void inconsistentConfigurationsAreRefused(@TempDir Path tgsys) throws IOException
    {
        assertEquals("inconsistent configuration: shipyard specification without Organization definition",
                startWith(tgsys, "db.1=ldap://localhost:31390/,o=noorg\ndb.1.org.1000.shipyard.2000=Yard\n").getMessage());
        assertEquals("inconsistent configuration: ship specification without Project definition",
                startWith(tgsys, "db.1=ldap://localhost:31390/,o=noproject\ndb.1.project.2000.ship.3000=Ship\n").getMessage());
    }

    /**
     * Writes config as bad.properties under TGSYS/config/server/data and points the TGSYS system
     * property at the temporary directory. It then builds DataService with the configuration name
     * "bad" and returns the exception thrown.
     */
    private static IllegalArgumentException startWith(Path tgsys, String config) throws IOException
    {
        Path dir = Files.createDirectories(tgsys.resolve("config/server/data"));
        Files.writeString(dir.resolve("bad.properties"), config);
        System.setProperty("TGSYS", tgsys.toString());
        try
        {
            return assertThrows(IllegalArgumentException.class,
                    () -> new DataService(RestServiceController.MODE.DEBUG_NOAUTH_NOTLS, "bad", Level.WARN));
        }
        finally
        {
            // The property is JVM-wide, so it is cleared even when assertThrows fails; otherwise
            // later tests would read from the deleted temporary directory.
            System.clearProperty("TGSYS");
        }
    }
}
