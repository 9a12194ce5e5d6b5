/*
 * Profile claims for one user plus login credentials and scope, all kept in private fields with no
 * methods.
 */
package org.bradetia.rest.service.auth;

import org.apache.log4j.Logger;

public class UserInfo {
    
    private static final Logger log = Logger.getLogger(UserInfo.class);
    
    // user ID
    private String sub;
    
    // Unique user name
    private String preferred_username;
    
    // Full name
    private String name;
    
    // Email
    private String email;
    
    private boolean email_varified;
    
    /**
     * Credentials and scope sit beside the profile claims in the same object.
     */
    private String username;
    private String password;
    private String scope;

}
