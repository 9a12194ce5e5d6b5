/*
 * Defines an IOException that carries a RestException and exposes its status fields, so REST error
 * details can be thrown where only an IOException is allowed. Every getter and setter reads or
 * writes the wrapped RestException, and GeneralExceptionMapper reads them through this wrapper
 * when it builds the JSON error body.
 */
package org.bradetia.rest.base.exception;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Extends IOException rather than RestException, so the mapper handles it in its own branch,
 * reading the same fields through the delegating getters below.
 */
public class AuthorizationRequestFilterException extends IOException {

    private static final Logger log = Logger.getLogger(AuthorizationRequestFilterException.class);

    private RestException restException;

    public AuthorizationRequestFilterException() {
    }

    /**
     * Package-private, so code outside this package obtains a populated instance through
     * RestExceptionFactory.createRequestFilterException.
     */
    AuthorizationRequestFilterException(RestException restException) {
        this.restException = restException;
    }

    /**
     * Returns the HTTP status as text, and the mapper parses it into the response status.
     */
    public String getHttpCode() {
        return restException.getHttpCode();
    }

    public String getCode() {
        return restException.getCode();
    }

    public String getUserMessage() {
        return restException.getUserMessage();
    }

    public String getDevelopersMessage() {
        return restException.getDevelopersMessage();
    }

    public String getProperty() {
        return restException.getProperty();
    }

    public String getDoc() {
        return restException.getDoc();
    }

    public Throwable getException() {
        return restException.getException();
    }

    /**
     * Setters change the wrapped RestException in place, so the mapper sees the new values when it
     * builds the report.
     */
    public void setCode(String code) {
        this.restException.setCode(code);
    }

    public void setUserMessage(String userMessage) {
        this.restException.setUserMessage(userMessage);
    }

    public void setDevelopersMessage(String developersMessage) {
        this.restException.setDevelopersMessage(developersMessage);
    }

    public void setProperty(String property) {
        this.restException.setProperty(property);
    }

    public void setDoc(String doc) {
        this.restException.setDoc(doc);
    }

    public void setException(Throwable exception) {
        this.restException.setException(exception);
    }

    public void setHttpCode(String httpCode) {
        this.restException.setHttpCode(httpCode);
    }
}
