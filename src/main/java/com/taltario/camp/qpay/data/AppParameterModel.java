/*
 * Pairs an int amount with a message title; the title accessors call isEmpty without a null check,
 * so the title must be set with a non-null value before it is read.
 */
package com.taltario.camp.qpay.data;

public class AppParameterModel {
    private int Amount;
    private String MessageTitle;

    public int getAmount() {
        return Amount;
    }

    public void setAmount(int amount) {
        this.Amount = amount;
    }

    public String getMessageTitle() {
        return MessageTitle.isEmpty() ? "" : MessageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.MessageTitle = messageTitle.isEmpty() ? "" : messageTitle;
    }
}
