/*
 * Mped400Connection calls the timed method when the reader's SIGNATURE message carries a timeout,
 * and the other method otherwise. It then sends back accepted true or false.
 */
package com.braberix.headstart.api;

/**
 * Checks the cardholder's signature against the merchant receipt; throws to decline it.
 */
public interface SignatureVerifier {

    /**
     * Accepts every signature by returning at once. Mped400Connection uses it when no verifier is
     * given.
     */
    SignatureVerifier NULL_VERIFIER = new SignatureVerifier() {
        public void verifySignature(HeadstartDeviceConnection connection, String merchantReceiptData) {
        }

        public void verifySignature(HeadstartDeviceConnection connection, String merchantReceiptData, int timeout) {
        }
    };

    void verifySignature(HeadstartDeviceConnection connection, String merchantReceiptData) throws SignatureVerificationException;

    /**
     * @param timeout seconds for the merchant to sign.
     */
    void verifySignature(HeadstartDeviceConnection connection, String merchantReceiptData, int timeout) throws SignatureVerificationException;
}
