/*
 * Mutable bean for one source line of a transaction: a source type, a description, an account
 * group type and an integer pay amount. String getters turn a field that was never set (null) into
 * an empty string, so readers never get null.
 */
package com.taltario.camp.qpay.data;

public class TransactionCollectionModel {
    private String sourceType;
    private String description;
    /**
     * Plain int with no range check; it reads 0 until setPayAmount is called.
     */
    private int payAmount;
    private String accountGroupType;

    public String getSourceType() {
        return (sourceType == null || sourceType.isEmpty()) ? "" : sourceType;
    }

    /**
     * The argument must be non-null, because isEmpty is called on it directly; the other two
     * string setters have the same requirement.
     */
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType.isEmpty() ? "" : sourceType;
    }

    public String getDescription() {
        return (description == null || description.isEmpty()) ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description.isEmpty() ? "" : description;
    }

    public int getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(int payAmount) {
        this.payAmount = payAmount;
    }

    public String getAccountGroupType() {
        return (accountGroupType == null || accountGroupType.isEmpty()) ? "" : accountGroupType;
    }

    public void setAccountGroupType(String accountGroupType) {
        this.accountGroupType = accountGroupType.isEmpty() ? "" : accountGroupType;
    }
}
