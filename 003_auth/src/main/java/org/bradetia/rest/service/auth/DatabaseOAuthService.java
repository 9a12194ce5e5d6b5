/*
 * Keeps OAuth state in memory: issued access tokens, a username-to-password map and one RSA key
 * pair. Tokens and credentials belong to each instance, while the key pair and the public-key set
 * are static and shared by all instances. The key getters create the pair on first use, so callers
 * need no separate setup call.
 */
package org.bradetia.rest.service.auth;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.oltu.jose.jws.signature.impl.PrivateKey;
import org.apache.oltu.jose.jws.signature.impl.PublicKey;

public class DatabaseOAuthService {

    private static final Logger log = Logger.getLogger(DatabaseOAuthService.class);

    private static PublicKey publicKey = null;
    private static PrivateKey privateKey = null;

    /**
     * Per instance, so isValidToken only recognises tokens added through the same object.
     */
    private final Set<String> tokens = new HashSet<String>();
    private final Map<String, String> userCredentials = new HashMap<String, String>();
    private final Set<UserInfo> userinfo = new HashSet<UserInfo>();
    /**
     * Static, so addPublicKey, though an instance method, writes into one set shared by every
     * instance.
     */
    public final static Set<PublicKey> publicKeys = new HashSet<PublicKey>();


    public DatabaseOAuthService() {

        // built-in test user
        userCredentials.put("test_username", "test_password");

    }

    public void addToken(String accessToken) {
        tokens.add(accessToken);
    }


    public boolean isValidToken(String accessToken) {
        return tokens.contains(accessToken);
    }

    public void addPublicKey(PublicKey publicKey) {
        publicKeys.add(publicKey);
    }

    // lazily generates one RSA key pair shared by all instances
    public static void createKeys() {

        try {

            // Keeps an existing pair, so repeated calls never replace keys already handed out.
            if (publicKey == null) {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                KeyPair kp = kpg.genKeyPair();

                publicKey = new PublicKey(kp.getPublic());
                privateKey = new PrivateKey(kp.getPrivate());

            }

        } catch (NoSuchAlgorithmException ex) {
            // On failure the error is only logged and both keys stay null, so the getters then
            // return null.
            log.info("In the class " + DatabaseOAuthService.class.getName() + " the following exceptions occurs: "  + ex);
        }

    } // createKeys()

    public static PublicKey getPublicKey() {
        if (publicKey == null) {
            createKeys();
        }
        return publicKey;

    } // getPublicKey()

    public static PrivateKey getPrivateKey() {
        // Tests publicKey rather than privateKey because createKeys assigns both in the same step.
        if (publicKey == null) {
            createKeys();
        }
        return privateKey;
    } // getPrivateKey()

}// DatabaseOAuthService class
