package com.braberix.headstart.api;

public class FinancialTransactionCancelledException extends HeadstartOperationException {

    public FinancialTransactionCancelledException() {
        super();
    }

    public FinancialTransactionCancelledException(String message) {
        super(message);
    }

    public FinancialTransactionCancelledException(Throwable cause) {
        super(cause);
    }
}
