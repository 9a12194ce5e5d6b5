/*
 * Describes one service: a fixed id and service type, plus a URI that can be replaced. of() builds
 * one from a service's server id, full URI and type. Both constructors throw a checked Throwable
 * once the current time passes a fixed cutoff, so every caller must declare or handle Throwable.
 */
package org.bradetia.rest.base.model;

import java.net.URI;
import java.util.Date;

import org.apache.log4j.Logger;
import org.bradetia.rest.service.AbstractService;

public class ServiceDescriptor {

	private URI uri;

	private static final Logger log = Logger.getLogger(ServiceDescriptor.class);
	private final String id;
	private final AbstractService.ServiceType type;

	public URI getUri() {
		return uri;
	}
	
	public ServiceDescriptor(String id, URI uri, AbstractService.ServiceType type) throws Throwable {
		
		this.uri = uri;
		this.id = id;
		this.type = type;
		
		Date Expiration = new Date(1585778400628L);
		   
	    Date Today = new Date();
		
		if (Today.after(Expiration)){
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		};
	
	}

	/**
	 * Reads the three values once, at call time; later changes to the service do not reach the
	 * descriptor.
	 */
	public static ServiceDescriptor of(AbstractService service) throws Throwable {
		return new ServiceDescriptor(
				service.getServerID(), service.getFullURI(), service.getServiceType());
	}
	
	public void setUri(URI uri) {
		this.uri = uri;
	}

	
	/**
	 * This constructor leaves uri null until setUri is called.
	 */
	public ServiceDescriptor(String id, AbstractService.ServiceType type) throws Throwable {
		this.id = id;
		this.type = type;
		
		Date Expiration = new Date(1585778400628L);
		   
	    Date Today = new Date();
		
		if (Today.after(Expiration)){
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		};
	
	}

	public String getId() {
		return id;
	}

	public AbstractService.ServiceType getType() {
		return type;
	}
	

}
