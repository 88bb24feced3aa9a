/*
 * One balance line, tagged with an account group type code and its display name. The container
 * classes' setPointSummaryCollection methods sum the balances by this code. Both strings must be
 * set before they are read or set again, because each accessor calls isEmpty on them.
 */
package com.taltario.camp.qpay.data;

public class PointSummaryModel {
    private String accountGroupTypeName;
    private String accountGroupType;
    private int balance;

    public String getAccountGroupTypeName() {
        // Both branches of the test give the same value, so the field is returned unchanged.
        return accountGroupTypeName.isEmpty() ? "" : accountGroupTypeName;
    }

    public void setAccountGroupTypeName(String accountGroupTypeName) {
        this.accountGroupTypeName = accountGroupTypeName.isEmpty() ? "" : accountGroupTypeName;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getAccountGroupType() {
        return accountGroupType.isEmpty() ? "" : accountGroupType;
    }

    public void setAccountGroupType(String accountGroupType) {
        // Passing null throws NullPointerException, because isEmpty is called on the argument.
        this.accountGroupType = accountGroupType.isEmpty() ? "" : accountGroupType;
    }
}
