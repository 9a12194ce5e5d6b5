/*
 * Holds the fields of one REST error: internal code, HTTP code as text, user message, developers
 * message, offending property, documentation and the wrapped Throwable. RestExceptionFactory fills
 * these from exceptions.properties, and GeneralExceptionMapper reads them to build the response.
 */
package org.bradetia.rest.base.exception;

import org.apache.log4j.Logger;

/**
 * A checked Exception, so methods that throw it must declare it.
 */
public class RestException extends Exception {

    private static final Logger log = Logger.getLogger(RestException.class);

    // according to the exceptions.properties rest status code
    private String code = null;

    // according to the http status codes; delivered by the properties file
    private String httpCode = null;

    private String userMessage = null;

    private String developersMessage = null;

    /**
     * Null unless the caller passes "property=..." to the factory.
     */
    private String property = null; // states which property caused the error (null=not defined)

    private String doc = null;

    /**
     * Kept in its own field rather than passed to the Exception constructor, and the mapper reads
     * this field when printing a stack trace.
     */
    private Throwable exception = null;

    public RestException() {
    }

    /**
     * The parameter order differs from the field order, and RestExceptionFactory passes its values
     * in exactly this order.
     */
    public RestException(Throwable exception, String httpCode, String code, String developersMessage, String doc, String property, String userMessage) {

        this.httpCode = httpCode;
        this.code = code;
        this.userMessage = userMessage;
        this.developersMessage = developersMessage;
        this.property = property;
        this.doc = doc;
        this.exception = exception;
    }

    /**
     * Held as text because the factory builds it by string concatenation.
     */
    public String getHttpCode() {
        return this.httpCode;
    }

    public String getCode() {
        return code;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public String getDevelopersMessage() {
        return developersMessage;
    }

    public String getProperty() {
        return property;
    }

    public String getDoc() {
        return doc;
    }

    public Throwable getException() {
        return exception;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public void setDevelopersMessage(String developersMessage) {
        this.developersMessage = developersMessage;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setDoc(String doc) {
        this.doc = doc;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    public void setHttpCode(String httpCode) {
        this.httpCode = httpCode;
    }
}
