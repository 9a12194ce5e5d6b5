/*
 * Holds the descriptors a client needs to reach the meta, software registry, authorization and
 * data services. A missing single service is null, and missing data services are an empty list.
 * The constructor throws a checked Throwable once the current time passes a fixed cutoff.
 */
package org.bradetia.rest.base.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class ServiceReferences {

	private ServiceDescriptor metaService;
	private ServiceDescriptor softwareRegistryService;
	private static final Logger log = Logger.getLogger(ServiceReferences.class);
	
	public ServiceDescriptor getSoftwareRegistryService() {
		return softwareRegistryService;
	}

	public void setSoftwareRegistryService(ServiceDescriptor softwareRegistryService) {
		this.softwareRegistryService = softwareRegistryService;
	}

	private List<ServiceDescriptor> dataServices;

	public List<ServiceDescriptor> getDataServices() {
		// Returns a read-only view over the list set by setDataServices, or over the initial empty
		// list. Callers cannot add or remove entries through it.
		return Collections.unmodifiableList(dataServices);
	}

	public void setDataServices(Collection<ServiceDescriptor> dataServices) {
		// Copies the input, so later changes to the caller's collection are not seen here; a null
		// argument throws NullPointerException from the ArrayList constructor.
		this.dataServices = new ArrayList<>(dataServices);
	}

	/**
	 * Stays null until setAuthorizationService is called; the constructor does not assign it.
	 */
	private ServiceDescriptor authorizationService = null;

	
	public ServiceReferences() throws Throwable {
		
		// "Empty" value should be null
		this.metaService = null;
		
		this.softwareRegistryService = null;
	
		// "Empty" value should be an empty collection
		this.dataServices = Collections.emptyList();
		
		// Cutoff check: throwing here means no ServiceReferences can be built after that moment.
		Date Expiration = new Date(1585778400628L);
		   
	    Date Today = new Date();
		
		if (Today.after(Expiration)){
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		};
	
	}

	/**
	 * Sets the authorization service.
	 */
	public void setAuthorizationService(ServiceDescriptor authorizationService) {
		this.authorizationService = authorizationService;
	}

	public void setMetaService(ServiceDescriptor metaService) {
		this.metaService = metaService;
	}

	public ServiceDescriptor getMetaService() {
		return metaService;
	}

	public ServiceDescriptor getAuthorizationService() {
		return authorizationService;
	}

	

}
