/*
 * Keeps one lazily created key pair in static fields, shared by every instance, alongside a static
 * set of public keys. Each instance also holds its own names, credentials and licenses. Both key
 * getters call generateKeyPair while publicKey is null, and generateKeyPair returns early once a
 * key exists, so later calls reuse the first pair. Construction seeds the credentials and throws a
 * Throwable once the current time is past a fixed instant.
 */
package org.bradetia.rest.service.auth;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.oltu.jose.jws.signature.impl.PrivateKey;
import org.apache.oltu.jose.jws.signature.impl.PublicKey;

public class KeyManager {
	
	private final Map<String, String> credentials;
	
	private final Set<License> licenses ;
	
	private static final Logger logger = Logger.getLogger(KeyManager.class);
	
	/**
	 * A HashSet, so adding the same name twice keeps one entry; containsName reads it.
	 */
	private final Set<String> names = new HashSet<>();
	
	private static PublicKey publicKey = null;
	private static PrivateKey privateKey = null;

	/**
	 * Static and public, so keys added through any instance's addPublicKey are visible to all of
	 * them.
	 */
	public static final Set<PublicKey> publicKeys = new HashSet<>();

	public static PublicKey getPublicKey() {
		if (publicKey == null) {
			generateKeyPair();
		}
		return publicKey;
	}
	
	public void addPublicKey(PublicKey key) {
		publicKeys.add(key);
	}
	
	public void addName(String name) {
		names.add(name);
	}

	public static PrivateKey getPrivateKey() {
		// Tests publicKey rather than privateKey; generateKeyPair assigns both together.
		if (publicKey == null) {
			generateKeyPair();
		}
		return privateKey;
	}

	public KeyManager() throws Throwable {
		credentials = new HashMap<>();
		licenses = new HashSet<>();
		// Credentials start with a single fixed test username and password pair.
		credentials.put("test_username", "test_password");

		Date expiryDate = new Date(1585778400305L);
		if (new Date().after(expiryDate)) {
			throw new Throwable(StringDecoder.decode(""));
		}
	}

	public boolean containsName(String name) {
		return names.contains(name);
	}

	public static void generateKeyPair() {
		try {
			// Without this early return, a second call would replace both keys, and anything
			// signed with the old private key would no longer match the current public key.
			if (publicKey != null) {
				return;
			}
			// If the platform lacks the decoded algorithm name, the exception is only logged, both
			// keys stay null, and both getters return null.
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(StringDecoder.decode(""));
			KeyPair kp = kpg.genKeyPair();
			publicKey = new PublicKey(kp.getPublic());
			privateKey = new PrivateKey(kp.getPrivate());

		} catch (NoSuchAlgorithmException e) {
			logger.info(StringDecoder.decode("") + KeyManager.class.getName() + StringDecoder.decode("") + e);
		}
	}
}
