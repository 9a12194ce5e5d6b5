/*
 * Every test runs against one directory connected once for the class, so each test creates its
 * contexts under names that no other test uses. The tests cover how a URI picks the provider,
 * creating and looking up organizations and projects, the errors for unknown rcids, publishers and
 * registries, and committing objects through a context's ObjectManager so they can be found again
 * by POID or filter.
 */
package org.bradetia.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.Optional;

import org.bradetia.binding.POID;
import org.bradetia.binding.erm.Ship;
import org.bradetia.binding.erm.Shipyard;
import org.bradetia.directory.memory.InformationDirectoryMemory;
import org.bradetia.directory.schema.Organization;
import org.bradetia.directory.schema.Product;
import org.bradetia.directory.schema.Project;
import org.bradetia.objects.FilterExpression;
import org.bradetia.objects.ObjectManager;
import org.bradetia.objects.Query;
import org.bradetia.util.logical.LogicalOperator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Connecting, finding or creating contexts, and publishing objects in the memory directory. */
class DirectoryRulesTest
{
    private static InformationDirectory infoDir;

    @BeforeAll
    static void connect()
    {
        // An ldap URI yields the in-memory directory. The test expects the base o=dirtest, and a
        // second connect with the path written another way returns the same instance.
        infoDir = InformationServer.connect(URI.create("ldap://directory.example:31389//,o=dirtest"), "test",
                new char[0]);
        PooledPublisher.setApplicationDetails("test", "DirectoryRulesTest", "1", "DirectoryRulesTest", "1");
    }

    @Test
    void ldapUriConnectsToOneSharedMemoryDirectory()
    {
        assertInstanceOf(InformationDirectoryMemory.class, infoDir);
        assertEquals(InformationServer.Provider.MEMORY, infoDir.getProvider());
        assertEquals("o=dirtest", infoDir.getBase());
        assertSame(infoDir, InformationServer.connect(URI.create("ldap://directory.example:31389/o=dirtest"), "x",
                new char[0]));
        // https maps to the REST provider; a scheme without a provider, such as ftp, throws
        // IllegalArgumentException.
        assertEquals(InformationServer.Provider.REST, InformationServer.Provider.forScheme("https"));
        assertThrows(IllegalArgumentException.class, () -> InformationServer.Provider.forScheme("ftp"));
    }

    @Test
    void organizationAndProjectAreFoundOnceCreated()
    {
        assertNull(infoDir.lookupOrganizationByName("Yard Inc"));
        Organization org = infoDir.createOrganization(infoDir.getBaseEntry(), "Yard Inc", "a yard");
        assertSame(org, infoDir.lookupOrganizationByName("Yard Inc"));
        // The new organization's DN puts its own o= part in front of the base.
        assertEquals("o=Yard Inc,o=dirtest", org.getDBID().toDN());
        // A second organization with the same name under the same parent is refused.
        assertThrows(DirectoryException.class, () -> infoDir.createOrganization(infoDir.getBaseEntry(), "Yard Inc", null));

        assertNull(infoDir.lookupProjectByName("Newbuild"));
        Project project = infoDir.createProject(infoDir.getBaseEntry(), "Newbuild", null);
        assertSame(project, infoDir.lookupProjectByName("Newbuild"));
        assertTrue(infoDir.getContexts().contains(project));
        assertEquals("Project", project.getAPIClass().getSimpleName());
    }

    @Test
    void contextIsLookedUpByTypeAndName()
    {
        infoDir.createOrganization(infoDir.getBaseEntry(), "Owner", null);
        assertNotNull(infoDir.getContextByTypeAndName(Organization.class, "Owner"));
        // A null type matches a context of any type; a different type or an unknown name gives
        // null.
        assertNotNull(infoDir.getContextByTypeAndName(null, "Owner"));
        assertNull(infoDir.getContextByTypeAndName(Project.class, "Owner"));
        assertNull(infoDir.getContextByTypeAndName(Organization.class, "Nobody"));
    }

    @Test
    void unknownContextOrSourceIsAnError()
    {
        // Unknown rcids throw rather than return null, unlike the name lookups.
        assertThrows(NoEntryFoundException.class, () -> infoDir.getContextByRCID("no-such-rcid"));
        Publisher publisher = new AdapterAccessPointBase(null, "Nowhere", true, null, "1", "app", "1", "host",
                null, null);
        // Publishing an AdapterAccessPointBase that the directory has no entry for fails with
        // NoEntryFoundException.
        assertThrows(NoEntryFoundException.class, () -> infoDir.publish(publisher));
        assertThrows(NoSuchConnectionException.class,
                () -> InformationDirectory.findContextsByRCID("no registry", "rcid"));
    }

    @Test
    void committedObjectsAreFoundAgain()
    {
        Project project = infoDir.createProject(infoDir.getBaseEntry(), "Shipbuild", null);
        ObjectManager projOM = ObjectManager.getInstance(project);
        Ship ship = projOM.createInformationObject(Ship.class, "Hull 1");
        projOM.makePersistent(ship);
        // makePersistent leaves the manager dirty until its transaction commits.
        assertTrue(ObjectManager.getAllDirtyTransactionManagers().contains(projOM));
        projOM.currentTransaction().commit();

        // With rcid and version empty this POID is a wildcard, so only its type and name must
        // match the committed ship.
        Product product = project.getProduct(new POID("", Ship.class.getName(), "Hull 1", ""));
        assertNotNull(product);
        assertEquals(ship.getPOID(), product.getPOID());
        // The ship's rcid leads back to the project whose manager created it.
        assertSame(project, infoDir.getContextByRCID(ship.getPOID().getRCID()));
        assertNull(project.getProduct(new POID("", Ship.class.getName(), "Hull 2", "")));

        Organization org = infoDir.createOrganization(infoDir.getBaseEntry(), "Yard", null);
        ObjectManager orgOM = ObjectManager.getInstance(org);
        orgOM.makePersistent(orgOM.createInformationObject(Shipyard.class, "North"));
        orgOM.currentTransaction().commit();
        // queryAndLoadAny gives an Optional holding a match, or an empty one when no commonName
        // fits.
        Optional<Shipyard> found = orgOM.queryAndLoadAny(Shipyard.class, Query.Mode.FULL,
                new FilterExpression("commonName", LogicalOperator.EQUALS, "North"));
        // The name given at creation becomes the POID's name.
        assertEquals("North", found.get().getPOID().getName());
        assertTrue(orgOM.queryAndLoadAny(Shipyard.class, Query.Mode.FULL,
                new FilterExpression("commonName", LogicalOperator.EQUALS, "South")).isEmpty());
    }
}
