/*
 * Plain holder for a finished financial operation, filled by Mped400Connection from the reader's
 * RESULT message and handed to onTransactionCompleted. Every field is public and can be changed
 * after construction.
 */
package com.braberix.headstart.api;

/**
 * Result of a financial operation. type is set apart from the constructor.
 */
public class FinancialTransactionResult {

    /**
     * Not among the constructor arguments. Mped400Connection sets it right after construction, and
     * it stays 0 when the reply has no type.
     */
    public int type;
    public int operationStatus;
    public int transactionStatus;
    /**
     * These int fields cannot express absence: a value missing from the reader's reply arrives as
     * 0.
     */
    public int authorizedAmount;
    public String transactionId;
    public String merchantReceipt;
    public String customerReceipt;
    public String statusMessage;
    public String transactionType;
    public String financialStatus;
    /**
     * Integer rather than int, so null can mean the reader sent no value.
     */
    public Integer requestAmount;
    public Integer gratuityAmount;
    public Integer gratuityPercentage;
    public Integer totalAmount;
    public String currency;
    public String eftTransactionId;
    public String eftTimestamp;
    public String authorisationCode;
    public String cvm;
    public String cardEntryType;
    public String cardSchemeName;
    public String errorMessage;
    public String customerReference;
    public String budgetNumber;

    /**
     * The 23 arguments are positional, and many neighbours share the type String or Integer. A
     * swapped pair still compiles, so keep the order exactly as at the call site in
     * Mped400Connection.
     */
    public FinancialTransactionResult(int operationStatus, int transactionStatus, int authorizedAmount, String transactionId,
                                      String merchantReceipt, String customerReceipt, String statusMessage, String transactionType,
                                      String financialStatus, Integer requestAmount, Integer gratuityAmount, Integer gratuityPercentage,
                                      Integer totalAmount, String currency, String eftTransactionId, String eftTimestamp,
                                      String authorisationCode, String cvm, String cardEntryType, String cardSchemeName,
                                      String errorMessage, String customerReference, String budgetNumber) {
        this.operationStatus = operationStatus;
        this.transactionStatus = transactionStatus;
        this.authorizedAmount = authorizedAmount;
        this.transactionId = transactionId;
        this.merchantReceipt = merchantReceipt;
        this.customerReceipt = customerReceipt;
        this.statusMessage = statusMessage;
        this.transactionType = transactionType;
        this.financialStatus = financialStatus;
        this.requestAmount = requestAmount;
        this.gratuityAmount = gratuityAmount;
        this.gratuityPercentage = gratuityPercentage;
        this.totalAmount = totalAmount;
        this.currency = currency;
        this.eftTransactionId = eftTransactionId;
        this.eftTimestamp = eftTimestamp;
        this.authorisationCode = authorisationCode;
        this.cvm = cvm;
        this.cardEntryType = cardEntryType;
        this.cardSchemeName = cardSchemeName;
        this.errorMessage = errorMessage;
        this.customerReference = customerReference;
        this.budgetNumber = budgetNumber;
    }
}
