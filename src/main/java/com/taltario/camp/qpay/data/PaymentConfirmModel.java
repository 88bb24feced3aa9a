/*
 * Holds the result of one payment: ids, date, amount, description, counter name, a point summary
 * list and a source list. The string getters and setters turn null into "".
 * setPointSummaryCollection also computes balance and activityBalance from the list it receives,
 * so those two totals follow the latest list unless set again afterwards.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class PaymentConfirmModel {
    private String transactionID;
    private String paymentNO;
    private String systemID;
    private String paymentDate;
    private int amount;
    private int balance;
    private int activityBalance;
    private String description;
    private String counterName;
    /**
     * Both lists start empty, not null; a setter may still replace them with null.
     */
    private ArrayList<PointSummaryModel> pointSummaryCollection = new ArrayList<>();
    private ArrayList<TransactionCollectionModel> sourceCollection = new ArrayList<>();

    /**
     * Every string getter and setter here turns a null or empty value into "".
     */
    public String getTransactionID() {
        // An empty value yields "" either way, so the only real change is null to "".
        return (transactionID == null || transactionID.isEmpty()) ? "" : transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = (transactionID == null || transactionID.isEmpty()) ? "" : transactionID;
    }

    public String getPaymentNO() {
        return (paymentNO == null || paymentNO.isEmpty()) ? "" : paymentNO;
    }

    public void setPaymentNO(String paymentNO) {
        this.paymentNO = (paymentNO == null || paymentNO.isEmpty()) ? "" : paymentNO;
    }

    public String getSystemID() {
        return (systemID == null || systemID.isEmpty()) ? "" : systemID;
    }

    public void setSystemID(String systemID) {
        this.systemID = (systemID == null || systemID.isEmpty()) ? "" : systemID;
    }

    public String getPaymentDate() {
        return (paymentDate == null || paymentDate.isEmpty()) ? "" : paymentDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = (paymentDate == null || paymentDate.isEmpty()) ? "" : paymentDate;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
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

    public String getDescription() {
        return (description == null || description.isEmpty()) ? "" : description;
    }

    public void setDescription(String description) {
        this.description = (description == null || description.isEmpty()) ? "" : description;
    }

    public String getCounterName() {
        return (counterName == null || counterName.isEmpty()) ? "" : counterName;
    }

    public void setCounterName(String counterName) {
        this.counterName = (counterName == null || counterName.isEmpty()) ? "" : counterName;
    }

    public ArrayList<PointSummaryModel> getPointSummaryCollection() {
        return pointSummaryCollection;
    }

    /**
     * Sums each entry's balance by case-insensitive group type: "G" goes to balance and "A" to
     * activityBalance, and other types are ignored. Example: G 100, a 30, g 20, X 5 gives balance
     * 120 and activityBalance 30. Each entry's group type must be set, since its getter
     * dereferences the field.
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

        // Overwrites any value set earlier through setBalance or setActivityBalance.
        setBalance(gironCardBalance);
        setActivityBalance(activityBalance);

        // Keeps the caller's list itself, so later edits to it do not update the stored totals.
        this.pointSummaryCollection = pointSummaryCollection;
    }

    public ArrayList<TransactionCollectionModel> getSourceCollection() {
        return sourceCollection;
    }

    public void setSourceCollection(ArrayList<TransactionCollectionModel> sourceCollection) {
        this.sourceCollection = sourceCollection;
    }
}
