/*
 * Computes an HMAC-SHA256 tag, with the key set at construction, over a secret followed by a fresh
 * 32-byte random salt. The salt and the 32-byte tag are returned together in a SecretHolder.
 */
package com.braberix.headstart.spi.crypto;

import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.util.Assert;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ByteSharedSecretProcessor implements SharedSecretProcessor {

	private static final String TAG = ByteSharedSecretProcessor.class.getSimpleName();
	private static Logger logger = ApplicationLogger.getLogger(TAG);

	private static final String ALGORITHM = "HmacSHA256";
	private Mac mac = null;


	public ByteSharedSecretProcessor(byte[] key) {
		try {
			mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key, ALGORITHM));
		} catch (Exception e) {
			// A failure is only logged. If Mac.getInstance failed, mac stays null and every
			// processSharedSecret call fails at its null check.
			logger.log(Level.SEVERE, "Error initialization of shared secret processor", e);
		}

	}

	public SecretHolder processSharedSecret(byte[] secret) throws Exception {

		Assert.notNull(mac);

		SecureRandom secureRandom = new SecureRandom();
		byte[] salt = new byte[32];
		secureRandom.nextBytes(salt);

		try {
			mac.update(secret);
			mac.update(salt);
			byte[] encodedSecret = mac.doFinal();
			return new SecretHolder(salt, encodedSecret);
		} finally {
			// reset runs even when an update throws, so half-fed input never carries into the next
			// call on this shared Mac.
			mac.reset();
		}
	}

}
