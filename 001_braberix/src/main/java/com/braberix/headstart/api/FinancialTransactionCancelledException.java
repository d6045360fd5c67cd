/*
 * Given to onTransactionError when the reader reports that the operation was cancelled.
 */
package com.braberix.headstart.api;

public class FinancialTransactionCancelledException extends HeadstartOperationException {

    public FinancialTransactionCancelledException() {
        super();
    }
}
