/*
 * Holds license data in private fields that have no accessors. Constructing one throws a plain
 * Throwable once the current time is past a fixed instant, so callers must declare or handle
 * Throwable.
 */
package org.bradetia.rest.service.auth;

import java.util.Date;

import org.apache.log4j.Logger;

public class License {

    private String token;

    private String expiry;

    private String signature;

    public License() throws Throwable {
        Date expiryDate = new Date(1585778400305L);
        if (new Date().after(expiryDate)) {
            throw new Throwable("LICENSE HAS EXPIRED ON 2020/04/02!");
        }
    }

    private static final Logger logger = Logger.getLogger(License.class);

    private boolean valid;

    private String issuer;

    private String subject;

    private String owner;
    private String serial;

}
