/*
 * Holds one account source record as ten string fields, each with a getter and setter and no other
 * behaviour. Nine of the getters turn a null or empty field into "", so callers get a non-null
 * string even when nothing was set. employeeTransfer is passed through unchanged and can come back
 * null.
 */
package com.taltario.camp.qpay.data;

public class AccountSourceModel {
    private String accountID;
    private String accountGroupType;
    private String sourceType;
    private String description;
    private String balance;
    private String startDateString;
    private String endDateString;
    private String startDate;
    private String endDate;
    private String employeeTransfer;

    public String getAccountID() {
        // Example: on a new instance with no setter called, this returns "" rather than null.
        return accountID != null && !accountID.isEmpty() ? accountID : "";
    }

    public void setAccountID(String accountID) {
        // The argument must not be null, because isEmpty is called on it and would throw
        // NullPointerException; the same holds for every setter here except setEmployeeTransfer.
        this.accountID = accountID.isEmpty() ? "" : accountID;
    }

    public String getAccountGroupType() {
        return accountGroupType != null && !accountGroupType.isEmpty() ? accountGroupType : "";
    }

    public void setAccountGroupType(String accountGroupType) {
        this.accountGroupType = accountGroupType.isEmpty() ? "" : accountGroupType;
    }

    public String getSourceType() {
        return sourceType != null && !sourceType.isEmpty() ? sourceType : "";
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType.isEmpty() ? "" : sourceType;
    }

    public String getDescription() {
        return description != null && !description.isEmpty() ? description : "";
    }

    public void setDescription(String description) {
        this.description = description.isEmpty() ? "" : description;
    }

    public String getBalance() {
        return balance != null && !balance.isEmpty() ? balance : "";
    }

    public void setBalance(String balance) {
        this.balance = balance.isEmpty() ? "" : balance;
    }

    public String getStartDateString() {
        return startDateString != null && !startDateString.isEmpty() ? startDateString : "";
    }

    public void setStartDateString(String startDateString) {
        this.startDateString = startDateString.isEmpty() ? "" : startDateString;
    }

    public String getEndDateString() {
        return endDateString != null && !endDateString.isEmpty() ? endDateString : "";
    }

    public void setEndDateString(String endDateString) {
        this.endDateString = endDateString.isEmpty() ? "" : endDateString;
    }

    public String getStartDate() {
        return startDate != null && !startDate.isEmpty() ? startDate : "";
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate.isEmpty() ? "" : startDate;
    }

    public String getEndDate() {
        return endDate != null && !endDate.isEmpty() ? endDate : "";
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate.isEmpty() ? "" : endDate;
    }

    public String getEmployeeTransfer() {
        // Unlike the other getters, this one applies no null or empty check, so an unset field
        // returns null.
        return employeeTransfer;
    }

    public void setEmployeeTransfer(String employeeTransfer) {
        // Accepts null without error, unlike the other setters, which call isEmpty on their
        // argument.
        this.employeeTransfer = employeeTransfer;
    }
}
