/*
 * Holds an account's point totals: id, name, counter name, a description, point summaries and
 * account sources. Setting the summary list also recomputes balance and activityBalance. The lists
 * start empty. accountID and accountName must be non-null wherever they are read or set.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class PointSummaryTotalModel {
    private String accountID;
    private String accountName;
    private String counterName;
    private int balance;
    private int activityBalance;
    private String pointDescription;
    private ArrayList<PointSummaryModel> pointSummaryCollection = new ArrayList<>();
    private ArrayList<AccountSourceModel> accountSourceCollection = new ArrayList<>();

    public String getAccountID() {
        // accountID must be set before this is read; a null field throws instead of giving "".
        return accountID.isEmpty() ? "" : accountID;
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID.isEmpty() ? "" : accountID;
    }

    public String getAccountName() {
        return accountName.isEmpty() ? "" : accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName.isEmpty() ? "" : accountName;
    }

    public String getCounterName() {
        // Unlike setCounterName, this getter guards null and returns "" for it.
        return (counterName != null && !counterName.isEmpty()) ? counterName : "";
    }

    public void setCounterName(String counterName) {
        this.counterName = counterName.isEmpty() ? "" : counterName;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getActivityBalance() {
        return activityBalance;
    }

    public void setActivityBalance(int activityBalance) {
        this.activityBalance = activityBalance;
    }

    public ArrayList<PointSummaryModel> getPointSummaryCollection() {
        return pointSummaryCollection;
    }

    /**
     * Sums by case-insensitive group type, "G" into balance and "A" into activityBalance, ignoring
     * others. Example: A 40 and G 60 gives balance 60 and activityBalance 40.
     */
    public void setPointSummaryCollection(ArrayList<PointSummaryModel> pointSummaryCollection) {
        int gironCardBalance = 0;
        int activityBalance = 0;
        // A null or empty list sets both totals to 0.
        if (pointSummaryCollection != null && pointSummaryCollection.size() != 0) {

            for (int i = 0; i < pointSummaryCollection.size(); i++) {
                if (pointSummaryCollection.get(i).getAccountGroupType().equalsIgnoreCase("G")) {
                    gironCardBalance = gironCardBalance + pointSummaryCollection.get(i).getBalance();
                } else if (pointSummaryCollection.get(i).getAccountGroupType().equalsIgnoreCase("A")) {
                    activityBalance = activityBalance + pointSummaryCollection.get(i).getBalance();
                }
            }
        }

        setBalance(gironCardBalance);
        setActivityBalance(activityBalance);
        this.pointSummaryCollection = pointSummaryCollection;
    }

    public ArrayList<AccountSourceModel> getAccountSourceCollection() {
        return accountSourceCollection;
    }

    public void setAccountSourceCollection(ArrayList<AccountSourceModel> accountSourceCollection) {
        this.accountSourceCollection = accountSourceCollection;
    }

    public String getPointDescription() {
        // Null becomes "" on read only; the setter stores null as given.
        return (pointDescription == null) ? "" : pointDescription;
    }

    public void setPointDescription(String pointDescription) {
        this.pointDescription = pointDescription;
    }
}
