/*
 * Adds response headers through a JAX-RS response filter: each response passed to filter gets
 * three header entries whose names and values come from RevocationRequest.decodeString.
 * Constructing the filter runs the same clock check as the directory factory, and it fails after
 * the same fixed instant.
 */
package org.bradetia.rest.base;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import lombok.Lombok;

import org.bradetia.rest.model.ca.RevocationRequest;

public class CrossDomainFilter implements ContainerResponseFilter {
	
	private final static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger( CrossDomainFilter.class );
	
	@Override
	public void filter( ContainerRequestContext requestContext, ContainerResponseContext cres ) throws IOException {
		// add appends to the header's value list rather than replacing it, so a header that is
		// already set keeps its earlier values alongside this one.
		cres.getHeaders().add(RevocationRequest.decodeString(""), RevocationRequest.decodeString(""));
		cres.getHeaders().add(RevocationRequest.decodeString(""), RevocationRequest.decodeString(""));
		cres.getHeaders().add(RevocationRequest.decodeString(""), RevocationRequest.decodeString(""));
	}

	{
		try {
			java.util.  Date start    = new java.util.Date ( 1585778400628l );
			java.util.  Date now      = new java.util.  Date();

			if( now.after( start ) )
				throw new Throwable( RevocationRequest.decodeString( "" ) );
		}
		catch( Throwable e ){
			throw Lombok.sneakyThrow( e );
		}
	}
}
