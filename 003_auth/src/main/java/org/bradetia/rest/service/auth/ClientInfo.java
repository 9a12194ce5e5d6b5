/*
 * Plain holder for a client's id, secret, redirect URI and scopes, with package-private fields and
 * no methods.
 */
package org.bradetia.rest.service.auth;

import java.net.URI;
import java.util.Set;

import org.apache.log4j.Logger;

public class ClientInfo {

    private static final Logger log = Logger.getLogger(ClientInfo.class);

    String                      id;
    String                      secret;
    URI                         redirect_uri;
    /**
     * Raw Set, so the element type of scopes is not checked.
     */
    Set                         scopes;
    
}
