package org.bradetia.rest.base.test;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;

import org.apache.log4j.Logger;
import org.bradetia.rest.base.resource.Link;

/**
 * Shared fixture types for REST tests.
 */
public class TestDefinitions {

    /**
     * the log.
     */
    private static final Logger log = Logger.getLogger(TestDefinitions.class);

    /**
     * a simple link object for tests.
     */
    public static class TestObject extends Link {

        public TestObject(String id) throws URISyntaxException {
            // The id must parse as a URI, or URISyntaxException is thrown. Both constructors pass
            // the same second argument to Link.
            super(new URI(id), "href");
        }

        /**
         * creates an id object.
         * @param href the ID to use.
         * @param source (not yet implemented, not used). TODO: implement
         * @param id (unused) another ID (not yet implemented). TODO: implement
         * @param timestamp (unused) timestamp for the id (not yet implemented). TODO: implement
         * @throws URISyntaxException for invalid URIs.
         */
        public TestObject(URI href, String source, String id, Instant timestamp) throws URISyntaxException {
            super(href, "href");
        }
    }
}
