/*
 * Thrown by a SignatureVerifier to decline; Mped400Connection then answers the reader with
 * accepted false.
 */
package com.braberix.headstart.api;

public class SignatureVerificationException extends HeadstartOperationException {

    public SignatureVerificationException() {
        super();
    }
}
