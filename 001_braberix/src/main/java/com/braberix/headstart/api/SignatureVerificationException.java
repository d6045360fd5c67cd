package com.braberix.headstart.api;

public class SignatureVerificationException extends HeadstartOperationException {

    public SignatureVerificationException() {
        super();
    }

    public SignatureVerificationException(String message) {
        super(message);
    }

    public SignatureVerificationException(Throwable cause) {
        super(cause);
    }
}
