/*
 * Mutable bean describing one payment transaction: its identifiers, payment date and time, counter
 * and type, cancel and invoice status with their messages, an integer amount and a list of
 * per-source breakdowns. Every string field follows one pattern. Its getter maps a null or empty
 * value to a default, and its setter stores the value, replacing an empty one with that same
 * default. The default is an empty string for every field except allowInvoiceStatus, whose default
 * is "N".
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class TransactionLogModel {
    private String transactionID;
    private String paymentNO;
    private String orderNO;
    private String referenceID;
    private String systemID;
    private String paymentDate;
    private String description;
    private String counterName;
    private String transactionType;
    private String paymentDateString;
    private String paymentTimeString;
    private String allowCancelStatus;
    private String cancelPromptMessage;
    private String sourceCollectionString;
    /**
     * Breakdown of the transaction into TransactionCollectionModel entries. The constructor starts
     * it as an empty list, so getSourceCollection returns non-null unless null is set explicitly.
     */
    private ArrayList<TransactionCollectionModel> sourceCollection;
    /**
     * Plain int with no defaulting or range check; it reads 0 until setAmount is called.
     */
    private int amount;
    private String allowInvoiceStatus;
    private String invoiceNumber;
    private String invoiceBuyerID;
    private String invoiceBuyerName;
    private String invoiceDate;
    private String invoiceType;
    private String invoiceStatusString;


    /**
     * Only the source collection is initialized here; every string field starts null and reports
     * its getter's default until it is set.
     */
    public TransactionLogModel(){
        sourceCollection = new ArrayList<TransactionCollectionModel>();
    }

    /**
     * A field that was never set is null, which is why the getter tests for null before calling
     * isEmpty; the result is never null.
     */
    public String getTransactionID() {
        return (transactionID == null || transactionID.isEmpty()) ? "" : transactionID;
    }

    /**
     * The argument must be non-null, because isEmpty is called on it directly and a null throws
     * NullPointerException; every string setter in this class has the same requirement.
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID.isEmpty() ? "" : transactionID;
    }

    public String getPaymentNO() {
        return (paymentNO == null || paymentNO.isEmpty()) ? "" : paymentNO;
    }

    public void setPaymentNO(String paymentNO) {
        this.paymentNO = paymentNO.isEmpty() ? "" : paymentNO;
    }

    public String getOrderNO() {
        return (orderNO == null || orderNO.isEmpty()) ? "" : orderNO;
    }

    public void setOrderNO(String orderNO) {
        this.orderNO = orderNO.isEmpty() ? "" : orderNO;
    }

    public String getReferenceID() {
        return (referenceID == null || referenceID.isEmpty()) ? "" : referenceID;
    }

    public void setReferenceID(String referenceID) {
        this.referenceID = referenceID.isEmpty() ? "" : referenceID;
    }

    public String getSystemID() {
        return (systemID == null || systemID.isEmpty()) ? "" : systemID;
    }

    public void setSystemID(String systemID) {
        this.systemID = systemID.isEmpty() ? "" : systemID;
    }

    public String getPaymentDate() {
        return (paymentDate == null || paymentDate.isEmpty()) ? "" : paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate.isEmpty() ? "" : paymentDate;
    }

    public String getDescription() {
        return (description == null || description.isEmpty()) ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description.isEmpty() ? "" : description;
    }

    public String getCounterName() {
        return (counterName == null || counterName.isEmpty()) ? "" : counterName;
    }

    public void setCounterName(String counterName) {
        this.counterName = counterName.isEmpty() ? "" : counterName;
    }

    public String getTransactionType() {
        return (transactionType == null || transactionType.isEmpty()) ? "" : transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType.isEmpty() ? "" : transactionType;
    }

    public String getPaymentDateString() {
        return (paymentDateString == null || paymentDateString.isEmpty()) ? "" : paymentDateString;
    }

    public void setPaymentDateString(String paymentDateString) {
        this.paymentDateString = paymentDateString.isEmpty() ? "" : paymentDateString;
    }

    public String getPaymentTimeString() {
        return (paymentTimeString == null || paymentTimeString.isEmpty()) ? "" : paymentTimeString;
    }

    public void setPaymentTimeString(String paymentTimeString) {
        this.paymentTimeString = paymentTimeString.isEmpty() ? "" : paymentTimeString;
    }

    /**
     * The status is kept as free text and nothing here checks its value. When unset, it reads as
     * an empty string, not the "N" used for allowInvoiceStatus.
     */
    public String getAllowCancelStatus() {
        return (allowCancelStatus == null || allowCancelStatus.isEmpty()) ? "" : allowCancelStatus;
    }

    public void setAllowCancelStatus(String allowCancelStatus) {
        this.allowCancelStatus = allowCancelStatus.isEmpty() ? "" : allowCancelStatus;
    }

    public String getSourceCollectionString() {
        return (sourceCollectionString == null || sourceCollectionString.isEmpty()) ? "" : sourceCollectionString;
    }

    public void setSourceCollectionString(String sourceCollectionString) {
        this.sourceCollectionString = sourceCollectionString.isEmpty() ? "" : sourceCollectionString;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Returns the live list rather than a copy, so adding or removing entries through it changes
     * this model.
     */
    public ArrayList<TransactionCollectionModel> getSourceCollection() {
        return sourceCollection;
    }

    /**
     * Stores the caller's list reference as is; passing null makes getSourceCollection return null
     * afterwards.
     */
    public void setSourceCollection(ArrayList<TransactionCollectionModel> sourceCollection) {
        this.sourceCollection = sourceCollection;
    }

    public String getCancelPromptMessage() {
        return (cancelPromptMessage == null || cancelPromptMessage.isEmpty()) ? "" : cancelPromptMessage;
    }

    public void setCancelPromptMessage(String cancelPromptMessage) {
        this.cancelPromptMessage = cancelPromptMessage.isEmpty() ? "" : cancelPromptMessage;
    }
    /**
     * Unlike the other string getters, a missing value reads as "N", so an unset or empty status
     * reads the same as an explicit "N".
     */
    public String getAllowInvoiceStatus() {
        return (allowInvoiceStatus == null || allowInvoiceStatus.isEmpty()) ? "N" : allowInvoiceStatus;
    }

    /**
     * An empty argument is stored as "N", matching the getter's default; null still throws
     * NullPointerException.
     */
    public void setAllowInvoiceStatus(String allowInvoiceStatus) {
        this.allowInvoiceStatus = allowInvoiceStatus.isEmpty() ? "N" : allowInvoiceStatus;
    }

    /**
     * The invoice number, buyer id and name, date, type and status string all read as empty
     * strings until they are set, so callers can compare them to "" without null checks.
     */
    public String getInvoiceNumber() {
        return (invoiceNumber == null || invoiceNumber.isEmpty()) ? "" : invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber.isEmpty() ? "" : invoiceNumber;
    }

    public String getInvoiceBuyerID() {
        return (invoiceBuyerID == null || invoiceBuyerID.isEmpty()) ? "" : invoiceBuyerID;
    }

    public void setInvoiceBuyerID(String invoiceBuyerID) {
        this.invoiceBuyerID = invoiceBuyerID.isEmpty() ? "" : invoiceBuyerID;
    }
    public String getInvoiceBuyerName() {
        return (invoiceBuyerName == null || invoiceBuyerName.isEmpty()) ? "" : invoiceBuyerName;
    }

    public void setInvoiceBuyerName(String invoiceBuyerName) {
        this.invoiceBuyerName = invoiceBuyerName.isEmpty() ? "" : invoiceBuyerName;
    }
    public String getInvoiceDate() {
        return (invoiceDate == null || invoiceDate.isEmpty()) ? "" : invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate.isEmpty() ? "" : invoiceDate;
    }
    public String getInvoiceType() {
        return (invoiceType == null || invoiceType.isEmpty()) ? "" : invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType.isEmpty() ? "" : invoiceType;
    }
    public String getInvoiceStatusString() {
        return (invoiceStatusString == null || invoiceStatusString.isEmpty()) ? "" : invoiceStatusString;
    }

    public void setInvoiceStatusString(String invoiceStatusString) {
        this.invoiceStatusString = invoiceStatusString.isEmpty() ? "" : invoiceStatusString;
    }
}
