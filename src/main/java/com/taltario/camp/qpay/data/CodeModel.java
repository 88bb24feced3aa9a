/*
 * Holds a code response's transaction id, expiry text, remaining-seconds text and a list of point
 * summaries, and derives two totals from that list. Setting the collection recomputes balance and
 * activityBalance by account group type. The totals only match the list when the list is set
 * through setPointSummaryCollection rather than through the individual balance setters.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class CodeModel {

    /**
     * Starts as null, and getTransactionID calls isEmpty on it, so setTransactionID must run with
     * a non-null value before the field is read; the same holds for expireDate and remainSeconds.
     */
    private String transactionID;

    public String getTransactionID() {
        return transactionID.isEmpty() ? "" : transactionID;
    }

    public void setTransactionID(String value) {
        transactionID = value.isEmpty() ? "" : value;
    }

    private String expireDate;

    public String getExpireDate() {
        return expireDate.isEmpty() ? "" : expireDate;
    }

    public void setExpireDate(String value) {
        expireDate = value.isEmpty() ? "" : value;
    }

    private String remainSeconds;

    public String getRemainSeconds() {
        return remainSeconds.isEmpty() ? "" : remainSeconds;
    }

    public void setRemainSeconds(String value) {
        remainSeconds = value.isEmpty() ? "" : value;
    }

    private ArrayList<PointSummaryModel> pointSummaryCollection = new ArrayList<>();

    public ArrayList<PointSummaryModel> getPointSummaryCollection() {
        return pointSummaryCollection;
    }

    /**
     * Adds getBalance of each entry whose group type equals "G" (ignoring case) into balance, and
     * of each "A" entry into activityBalance; entries of any other type count in neither. For
     * entries G 100, a 30, g 20 and X 5, the totals are 120 and 30. A null or empty list sets both
     * totals to 0. The given list is stored by reference, not copied.
     */
    public void setPointSummaryCollection(ArrayList<PointSummaryModel> collection) {
        int balance = 0, activitybalance = 0;

        if (collection != null && collection.size() != 0) {
            for (int i = 0; i < collection.size(); i++) {
                if (collection.get(i).getAccountGroupType().equalsIgnoreCase("G"))
                    balance = balance + collection.get(i).getBalance();
                else if (collection.get(i).getAccountGroupType().equalsIgnoreCase("A"))
                    activitybalance = activitybalance + collection.get(i).getBalance();
            }
        }
        setBalance(balance);
        setActivityBalance(activitybalance);
        pointSummaryCollection = collection;
    }

    private int balance;

    public int getBalance() {
        return balance;
    }

    public void setBalance(int value) {
        balance = value;
    }

    private int activityBalance;

    public int getActivityBalance() {
        return activityBalance;
    }

    public void setActivityBalance(int value) {
        activityBalance = value;
    }


}
