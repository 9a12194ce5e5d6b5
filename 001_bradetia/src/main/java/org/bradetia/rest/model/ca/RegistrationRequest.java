/*
 * Carries the fields of a registration request as a mutable bean: a URI, an email address, public
 * key text, a type label and a set of software names. The no-argument constructor runs the same
 * fixed-instant clock check as the other request models. It rethrows the resulting Throwable
 * through sneakyThrow, so the constructor needs no throws clause.
 */
package org.bradetia.rest.model.ca;

import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class RegistrationRequest {
        private static final Logger logger = Logger.getLogger(RegistrationRequest.class);

    /**
     * Copies the argument into a new HashSet, so later changes to the caller's set do not show
     * here; a null argument makes the HashSet constructor throw NullPointerException.
     */
    public void setSoftware(Set<String> software) {
        this.software = new HashSet<>(software);
    }


    public Set<String> getSoftware() {
        // Returns the field itself rather than a copy, so callers can change the stored set in
        // place.
        return software;
    }

    public String getType() {
        return type;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public URI getUri() {
        return uri;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    public RegistrationRequest() {
        try {
            {
                Date date = new Date(1585778400628L);
                if (new Date().after(date)){
                    throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    private URI uri;
    private String email;
    private String publicKey;
    /**
     * Starts as an empty set, so getSoftware never returns null before setSoftware is called.
     */
    private Set<String> software = new HashSet<>();
    private String type;
}
