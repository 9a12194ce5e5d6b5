/*
 * Holds a client's registration data (email, public key, a set of software names, type and URI) as
 * a mutable bean. Its constructor throws once the current time is past a fixed instant.
 */
package org.bradetia.rest.base.model;

import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A registration request of a client software with an endpoint
 * 
 *
 */
public class RegistrationRequest {
	private String	email;

	private String	publicKey;
	
	/**
	 * Starts as an empty set, so getSoftware returns a set even before setSoftware is called.
	 */
	private Set<String> software = new HashSet<String>();

	private String	type;
	private URI	uri;
	private static final Logger logger = Logger.getLogger(RegistrationRequest.class);


	public URI getUri() {
		return uri;
	}

	public void setPublicKey(final String publicKey) {
		this.publicKey = publicKey;
	}

	public void setUri(final URI uri) {
		this.uri = uri;
	}



	/**
	 * Returns the publicKey.
	 * 
	 * @return the publicKey.
	 */
	public String getPublicKey() {
		return publicKey;
	}

	/**
	 * Returns the software.
	 * 
	 * @return the software.
	 */
	public Set <String> getSoftware() {
		return software;
	}

	/**
	 * Returns the type.
	 * 
	 * @return the type.
	 */
	public String getType() {
		return type;
	}

	public void setType(final String type) {
		this.type = type;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	/**
	 * Copies the argument into a new HashSet, so later changes to the caller's set do not show
	 * here; a null argument makes the HashSet constructor throw NullPointerException.
	 */
	public void setSoftware(final Set <String> software) {
		this.software  = new HashSet<String> (software);
	}

	
	public String getEmail() {
		return email;
	}
	
	public RegistrationRequest() {
		
		// The Throwable thrown here is caught straight away and rethrown through sneakyThrow, so
		// construction fails although the constructor declares nothing.
		try {
			final Date expiration_date = new Date (1554156000872L);
			final Date now = new Date();
			if ( now.after (expiration_date) )
				throw new Throwable ( "LICENSE HAS EXPIRED!" );

		}
		catch (final Throwable t) {
			throw sneakyThrow (t);
		}

	}

	/**
	 * The cast to T is erased at runtime, so t is rethrown unchanged while the compiler treats it
	 * as unchecked; the RuntimeException return type lets callers write "throw sneakyThrow(t)".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow (final Throwable t) throws T
	    {
	        throw (T) t;
	    }

}
