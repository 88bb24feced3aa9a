/*
 * Describes one deposit record: order, bank account, expiry, status, prompt, system and payment
 * details, plus an amount. Every String setter turns null or empty input into an empty string, and
 * every String getter returns an empty string for a null or empty field. Callers therefore never
 * get null from a String property, even when its setter was never called. Paired fields such as
 * expireDate/expireDateString and depositStatus/depositStatusString are stored independently, and
 * nothing here derives one from the other.
 */
package com.taltario.camp.qpay.data;

public class DepositCollectionModel {
    /**
     * Each String field in this class reads back as "" while unset, because its getter checks for
     * null before calling isEmpty.
     */
    private String orderNO;

    public String getOrderNO() {
        return (orderNO != null && !orderNO.isEmpty()) ? orderNO : "";
    }

    public void setOrderNO(String value) {
        // Null and "" both store "", so a later getOrderNO returns "" in either case; any other
        // value, including whitespace, is kept exactly as given.
        orderNO = (value == null || value.isEmpty()) ? "" : value;
    }

    private String bankAccountID;

    public String getBankAccountID() {
        return (bankAccountID != null && !bankAccountID.isEmpty()) ? bankAccountID : "";
    }

    public void setBankAccountID(String value) {
        bankAccountID = (value == null || value.isEmpty()) ? "" : value;
    }

    private String bankName;

    public String getBankName() {
        return (bankName != null && !bankName.isEmpty()) ? bankName : "";
    }

    public void setBankName(String value) {
        bankName = (value == null || value.isEmpty()) ? "" : value;
    }


    private String expireDate;

    public String getExpireDate() {
        return (expireDate != null && !expireDate.isEmpty()) ? expireDate : "";
    }

    public void setExpireDate(String value) {
        expireDate = (value == null || value.isEmpty()) ? "" : value;
    }

    /**
     * Set separately from expireDate, so updating one leaves the other unchanged.
     */
    private String expireDateString;

    public String getExpireDateString() {
        return (expireDateString != null && !expireDateString.isEmpty()) ? expireDateString : "";
    }

    public void setExpireDateString(String value) {
        expireDateString = (value == null || value.isEmpty()) ? "" : value;
    }

    private String depositStatus;

    public String getDepositStatus() {
        return (depositStatus != null && !depositStatus.isEmpty()) ? depositStatus : "";
    }

    public void setDepositStatus(String value) {
        depositStatus = (value == null || value.isEmpty()) ? "" : value;
    }

    /**
     * Independent of depositStatus in the same way that expireDateString is independent of
     * expireDate.
     */
    private String depositStatusString;

    public String getDepositStatusString() {
        return (depositStatusString != null && !depositStatusString.isEmpty()) ? depositStatusString : "";
    }

    public void setDepositStatusString(String value) {
        depositStatusString = (value == null || value.isEmpty()) ? "" : value;
    }

    private String promptString;

    public String getPromptString() {
        return (promptString != null && !promptString.isEmpty()) ? promptString : "";
    }

    public void setPromptString(String value) {
        promptString = (value == null || value.isEmpty()) ? "" : value;
    }

    private String systemID;

    public String getSystemID() {
        return (systemID != null && !systemID.isEmpty()) ? systemID : "";
    }

    public void setSystemID(String value) {
        systemID = (value == null || value.isEmpty()) ? "" : value;
    }


    /**
     * paymentNO and paymentDate are separate fields, and neither setter checks or changes the
     * other.
     */
    private String paymentNO;

    public String getPaymentNO() {
        return (paymentNO != null && !paymentNO.isEmpty()) ? paymentNO : "";
    }

    public void setPaymentNO(String value) {
        paymentNO = (value == null || value.isEmpty()) ? "" : value;
    }


    private String paymentDate;

    public String getPaymentDate() {
        return (paymentDate != null && !paymentDate.isEmpty()) ? paymentDate : "";
    }

    public void setPaymentDate(String value) {
        paymentDate = (value == null || value.isEmpty()) ? "" : value;
    }

    private String depositRuleDescription;

    public String getDepositRuleDescription() {
        return (depositRuleDescription != null && !depositRuleDescription.isEmpty()) ? depositRuleDescription : "";
    }

    public void setDepositRuleDescription(String value) {
        depositRuleDescription = (value == null || value.isEmpty()) ? "" : value;
    }

    /**
     * Plain int with no normalisation or range check; it is 0 until setAmount is called.
     */
    private int amount;

    public int getAmount() {
        return amount;
    }

    public void setAmount(int value) {
        amount = value;
    }

}
