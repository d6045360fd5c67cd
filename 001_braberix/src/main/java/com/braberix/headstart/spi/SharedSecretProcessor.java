/*
 * Turns a raw shared secret into a SecretHolder that pairs a salt with the encoded secret. The
 * holder keeps both arrays as given, without copying or checking them, so either may be null.
 */
package com.braberix.headstart.spi;

/**
 * Answers the reader's challenge with a MAC made from the shared secret.
 */
public interface SharedSecretProcessor {

    SecretHolder processSharedSecret(byte[] secret) throws Exception;

    class SecretHolder {

        private final byte[] salt;

        private final byte[] encodedSecret;

        public SecretHolder(byte[] salt, byte[] encodedSecret) {
            this.salt = salt;
            this.encodedSecret = encodedSecret;
        }

        public byte[] getSalt() {
            return salt;
        }

        public byte[] getEncodedSecret() {
            return encodedSecret;
        }
    }
}
