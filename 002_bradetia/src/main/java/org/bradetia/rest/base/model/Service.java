package org.bradetia.rest.base.model;

import java.net.URI;

import org.apache.log4j.Logger;

/**
 *
 * @brief representation of a service and its type.
 *
 */
public class Service {

    /**
     * enumerates the Service types.
     */
    public static enum TYPE { AUTHORIZATION, META, DATA, SOFTWAREREGISTRY, JOB }

    private static final Logger log = Logger.getLogger(Service.class);

    /**
     * Id and type are fixed at construction. The uri is the only field that can change, and it
     * stays null after the two-argument constructor until setUri is called.
     */
    private final String id;
    private URI uri;
    private final TYPE type;

    /**
     * create a new service with type type and no uri.
     *
     * @param id service identifier.
     * @param type service type
     */
    public Service(String id, TYPE type) {
        this.id = id;
        this.type = type;
    }

    /**
     * create a new service with type type and uri.
     *
     * @param id service identifier.
     * @param uri service location
     * @param type service type
     */
    public Service(String id, URI uri, TYPE type) {
        this.uri = uri;
        this.id = id;
        this.type = type;
    }

    /**
     *
     * @return the service location
     */
    public URI getUri() {
        return uri;
    }

    /**
     * Set the service location
     *
     * @param uri the service location
     */
    public void setUri(URI uri) {
        // Changes this object in place, so every holder of this Service sees the new location.
        this.uri = uri;
    }

    /**
     *
     * @return the service id
     */
    public String getId() {
        return id;
    }

    /**
     *
     * @return the service type
     */
    public TYPE getType() {
        return type;
    }

}
