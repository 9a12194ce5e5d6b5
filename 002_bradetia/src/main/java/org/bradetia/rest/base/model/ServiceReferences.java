/*
 * Mutable holder for service references. The meta, authorization and software-registry services
 * are single references, and the data services are a list. Every field starts as null and is
 * filled through the setters; the data-service list is copied when set and exposed read-only when
 * read.
 */
package org.bradetia.rest.base.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *
 * @brief references to the meta, authorization, software registry and data services
 *
 */
public class ServiceReferences {

    private static final Logger log = Logger.getLogger(ServiceReferences.class);

    private Service metaService;
    private Service authService;
    private Service swRegService;
    private List<Service> dataServices;


    public Service getMetaService() {
        return metaService;
    }

    public void setMetaService(Service metaService) {
        this.metaService = metaService;
    }

    public Service getAuthorizationService() {
        return authService;
    }

    public void setAuthorizationService(Service authorizationService) {
        this.authService = authorizationService;
    }

    public Service getSoftwareRegistryService() {
        return swRegService;
    }

    public void setSoftwareRegistryService(Service swRegService) {
        this.swRegService = swRegService;
    }

    /**
     * setDataServices must be called first, because until then the field is null and
     * unmodifiableList throws NullPointerException.
     */
    public List< Service> getDataServices() {
        return Collections.unmodifiableList(dataServices);
    }

    public void setDataServices(Collection< Service> dataServices) {
        // Copies the collection, so later changes to the caller's collection do not appear here. A
        // null argument throws NullPointerException.
        this.dataServices = new ArrayList<>(dataServices);
    }

}
