/*
 * Holds the figures for a point transfer: payer and payee account data, two prompt texts, point
 * summaries, account sources and a maximum transfer amount. balance and activityBalance are
 * derived when the summary list is set. Unlike PaymentConfirmModel, the lists start null and the
 * strings are returned exactly as stored, null included.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class PointSummaryForTransferModel {
    private int balance;
    private int activityBalance;
    private AccountDataModel accountData;
    private PayeeAccountModel payeeAccountData;
    private String promptDescription;
    private String promptDescription2;
    private ArrayList<PointSummaryModel> pointSummaryCollection;
    private ArrayList<AccountSourceModel> accountSourceCollection;
    /**
     * Stays 0 until set; no code here checks an amount against it.
     */
    private int transferMaxAmount;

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

    public AccountDataModel getAccountData() {
        return accountData;
    }

    public void setAccountData(AccountDataModel accountData) {
        this.accountData = accountData;
    }

    public PayeeAccountModel getPayeeAccountData() {
        return payeeAccountData;
    }

    public void setPayeeAccountData(PayeeAccountModel payeeAccountData) {
        this.payeeAccountData = payeeAccountData;
    }

    public String getPromptDescription() {
        return promptDescription;
    }

    public void setPromptDescription(String promptDescription) {
        this.promptDescription = promptDescription;
    }

    public ArrayList<PointSummaryModel> getPointSummaryCollection() {
        return pointSummaryCollection;
    }

    /**
     * Same grouping as the other summary holders. Example: G 50 and A 10 and A 15 gives balance 50
     * and activityBalance 25. Matching ignores case and skips any other group type.
     */
    public void setPointSummaryCollection(ArrayList<PointSummaryModel> pointSummaryCollection) {
        int gironCardBalance = 0;
        int activityBalance = 0;
        // A null list leaves both totals at 0 and is stored as null.
        if (pointSummaryCollection != null && pointSummaryCollection.size() != 0) {

            for (int i = 0; i < pointSummaryCollection.size(); i++) {
                if (pointSummaryCollection.get(i).getAccountGroupType().equalsIgnoreCase("G")) {
                    gironCardBalance = gironCardBalance + pointSummaryCollection.get(i).getBalance();
                } else if (pointSummaryCollection.get(i).getAccountGroupType().equalsIgnoreCase("A")) {
                    activityBalance = activityBalance + pointSummaryCollection.get(i).getBalance();
                }
            }
        }

        // A later setBalance or setActivityBalance call replaces these derived totals.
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

    public String getPromptDescription2() {
        return promptDescription2;
    }

    public void setPromptDescription2(String promptDescription2) {
        this.promptDescription2 = promptDescription2;
    }

    public int getTransferMaxAmount() {
        return transferMaxAmount;
    }

    public void setTransferMaxAmount(int transferMaxAmount) {
        this.transferMaxAmount = transferMaxAmount;
    }
}
