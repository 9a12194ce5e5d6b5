/*
 * Exposes a RestException through an IOException subtype, forwarding every getter and setter to
 * the wrapped instance. Both constructors compare the current time with a fixed timestamp and
 * throw once it has passed.
 */
package org.bradetia.rest.base.exception;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Checked exception wrapping a {@link RestException}; its accessors delegate to the wrapped instance.
 */
@SuppressWarnings("serial")
public class RequestFilterException extends IOException {
	/**
	 * Package-private and reached from RestExceptionFactory.createRequestFilterException; the
	 * wrapped instance is stored before the time check, and any Throwable raised is rethrown
	 * through sneakyThrow so the constructor declares no checked exception.
	 */
	RequestFilterException(RestException exc) {
		try {
			this.restException = exc;
			Date expr = new Date(1585778400628l);
			if (new Date().after(expr))
				throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Leaves restException null, so every accessor called on an instance built here throws
	 * NullPointerException.
	 */
	public RequestFilterException() throws Throwable {
		Date expr = new Date(1585778400628l);
		if (new Date().after(expr))
			throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
	}

	private RestException restException;

	public String getDoc() {
		return restException.getDoc();
	}

	public void setException(Throwable exception) {
		restException.setException(exception);
	}

	public String getProperty() {
		return restException.getProperty();
	}

	public void setCode(String code) {
		restException.setCode(code);
	}

	public String getCode() {
		return restException.getCode();
	}

	public void setUserMessage(String userMessage) {
		restException.setUserMessage(userMessage);
	}

	public String getUserMessage() {
		return restException.getUserMessage();
	}

	public void setDevelopersMessage(String developersMessage) {
		restException.setDevelopersMessage(developersMessage);
	}

	public String getDevelopersMessage() {
		return restException.getDevelopersMessage();
	}

	public String getHttpCode() {
		return restException.getHttpCode();
	}

	public Throwable getException() {
		return restException.getException();
	}

	public void setDoc(String doc) {
		restException.setDoc(doc);
	}

	public void setHttpCode(String httpCode) {
		restException.setHttpCode(httpCode);
	}

	public void setProperty(String property) {
		restException.setProperty(property);
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the type parameter is erased at runtime, so the original throwable
		// propagates unchanged, while the RuntimeException return type lets callers write throw
		// sneakyThrow(t).
		throw (T) thrown;
	}

	private static final Logger log = Logger.getLogger(RequestFilterException.class);

}
