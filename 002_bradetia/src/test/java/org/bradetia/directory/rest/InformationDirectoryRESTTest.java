/*
 * Checks the REST-backed information directory from the outside. An http URI on a port where
 * nothing listens must make InformationServer.connect throw an IllegalArgumentException that names
 * DataClient, holds a ProcessingException in its cause chain and was thrown from inside
 * InformationDirectoryREST. Data service self URIs must also survive a round trip through
 * directory names, and an event template built from its fields alone must have no URI.
 */
package org.bradetia.directory.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.Arrays;

import javax.ws.rs.ProcessingException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.bradetia.directory.InformationServer;
import org.bradetia.directory.event.Priority;
import org.bradetia.rest.client.data.DataClient;
import org.bradetia.rest.client.data.DataSelfURI;
import org.bradetia.rest.client.data.model.DbEventTemplate;
import org.bradetia.util.TimeStamp;
import org.junit.jupiter.api.Test;

/**
 * The REST-backed information directory: http URIs of the data service's databases.
 */
public class InformationDirectoryRESTTest
{
    @Test
    public void httpUriConnectsThroughTheDataClient() throws Exception
    {
        int port;
        // Binding port 0 lets the system pick a free port. The try-with-resources closes the
        // socket again, so connecting to that port is refused and no service answers.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort(); // no data service listens there once closed
        }
        URI dbURI = new URI("http://localhost:" + port + "/data/v1/dbs/b06ac369");
        IllegalArgumentException noService = assertThrows(IllegalArgumentException.class,
                () -> InformationServer.connect(dbURI, "user", "secret".toCharArray()));
        assertEquals("cannot create a client of type " + DataClient.class.getName(), noService.getMessage());
        // indexOfThrowable searches the whole cause chain, so the ProcessingException is found
        // however deeply it is wrapped.
        assertTrue(ExceptionUtils.indexOfThrowable(noService, ProcessingException.class) >= 0); // the failed GET surfaces
        // This frame shows that the http scheme was routed to InformationDirectoryREST and not to
        // some other directory type.
        assertTrue(Arrays.stream(noService.getStackTrace()).anyMatch(e -> e.getClassName().equals(InformationDirectoryREST.class.getName())));

        // A URI outside /data/v1 on the same closed port also fails with IllegalArgumentException;
        // its message is not checked.
        assertThrows(IllegalArgumentException.class,
                () -> InformationServer.connect(new URI("http://localhost:" + port + "/meta/v1"), "user", "secret".toCharArray()));
    }

    @Test
    public void dataURIsMapToDirectoryNamesAndBack()
    {
        for (String path : Arrays.asList("/data/v1/dbs/b06ac369/contexts/p=SampleProject/xtents/Ship/o/SampleShip",
                "/data/v1/dbs/b06ac369/contexts/o=SampleOrg/logs/changes/ev/e1"))
        {
            DataSelfURI uri = new DataSelfURI(path);
            // toDn followed by fromDN must give back an equal DataSelfURI. The path is passed as
            // the failure message so that a failing case can be told apart.
            assertEquals(uri, DataSelfURI.fromDN(uri.toDn()), path);
        }
        // A path with no dbs segment still yields the context id, which is the whole
        // "p=SampleProject" segment.
        assertEquals("p=SampleProject", new DataSelfURI("/data/v1/contexts/p=SampleProject").getContextId());
    }

    /** An event template built from its fields, as the data service reads a posted one, belongs to no log yet. */
    @Test
    public void eventTemplateWithoutItsLogHasNoURIYet()
    {
        DbEventTemplate template = new DbEventTemplate("changes", new TimeStamp(), "open", null, Priority.NORMAL,
                null, null, null, null);
        assertNull(template.getURI());
    }
}
