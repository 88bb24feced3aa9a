/*
 * Holds the data of a scanned payment code, built from JSON by Gson, which matches JSON keys to
 * the field names exactly, including the capitalised QRCodeType, RegisterID and ActivityNO. Most
 * string getters and setters turn null or empty into "", so callers can use them without null
 * checks. QRCodeType, sourceDeviceID and mobileDeviceID pass through unchanged and may be null.
 * The balance and activityBalance totals match the point summary list only when
 * setPointSummaryCollection derives both from it.
 */
package com.taltario.camp.qpay.data;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class ScanCodeModel {
    private String transactionID;
    private String referenceID;
    private String orderNO;
    private String sourceType;
    /**
     * These are plain ints, so a key missing from the JSON leaves 0.
     */
    private int amount;
    private int balance;
    private int activityBalance;
    private String description;
    private String counterID;
    private String counterName;
    private String expireDate;
    private String remainSeconds;
    private String QRCodeType;
    private String sourceDeviceID;
    private String RegisterID;
    private String ActivityNO;
    private String mobileDeviceID;

    /** The code that json holds, or null when json is not a JSON object. */
    public static ScanCodeModel fromJson(String json) {
        // Gson writes the fields directly, not through the setters. So parsed values skip the ""
        // normalisation on the way in, and the balance totals are not recomputed from
        // pointSummaryCollection.
        try {
            return new Gson().fromJson(json, ScanCodeModel.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each normalising getter checks the stored field again, even though its setter already
     * normalises, because Gson can leave the field null or empty without calling the setter.
     */
    public String getTransactionID() {
        return (transactionID == null || transactionID.isEmpty()) ? "" : transactionID;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = (transactionID == null || transactionID.isEmpty()) ? "" : transactionID;
    }

    public String getReferenceID() {
        return (referenceID == null || referenceID.isEmpty()) ? "" : referenceID;
    }

    public void setReferenceID(String referenceID) {
        this.referenceID = (referenceID == null || referenceID.isEmpty()) ? "" : referenceID;
    }

    public String getOrderNO() {
        return (orderNO == null || orderNO.isEmpty()) ? "" : orderNO;
    }

    public void setOrderNO(String orderNO) {
        this.orderNO = (orderNO == null || orderNO.isEmpty()) ? "" : orderNO;
    }

    public String getSourceType() {
        return (sourceType == null || sourceType.isEmpty()) ? "" : sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = (sourceType == null || sourceType.isEmpty()) ? "" : sourceType;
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

    public String getCounterID() {
        return (counterID == null || counterID.isEmpty()) ? "" : counterID;
    }

    public void setCounterID(String counterID) {
        this.counterID = (counterID == null || counterID.isEmpty()) ? "" : counterID;
    }

    public String getCounterName() {
        return (counterName == null || counterName.isEmpty()) ? "" : counterName;
    }

    public void setCounterName(String counterName) {
        this.counterName = (counterName == null || counterName.isEmpty()) ? "" : counterName;
    }

    public String getExpireDate() {
        return (expireDate == null || expireDate.isEmpty()) ? "" : expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = (expireDate == null || expireDate.isEmpty()) ? "" : expireDate;
    }

    public String getRemainSeconds() {
        return (remainSeconds == null || remainSeconds.isEmpty()) ? "" : remainSeconds;
    }

    public void setRemainSeconds(String remainSeconds) {
        this.remainSeconds = (remainSeconds == null || remainSeconds.isEmpty()) ? "" : remainSeconds;
    }

    /**
     * Starts as an empty list, so the getter returns non-null until something stores null here.
     */
    private ArrayList<PointSummaryModel> pointSummaryCollection = new ArrayList<>();
    public ArrayList<PointSummaryModel> getPointSummaryCollection() {
        return pointSummaryCollection;
    }

    /**
     * Totals the balances by account group type, ignoring case: "G" entries add to balance, "A"
     * entries add to activityBalance, and any other type is ignored. For example, entries G 100, a
     * 30 and g 20 give a balance of 120 and an activityBalance of 30. A null or empty list sets
     * both totals to 0, overwriting earlier values, and the list reference is stored as given. An
     * entry with a null type throws NullPointerException.
     */
    public void setPointSummaryCollection(ArrayList<PointSummaryModel> pointSummaryCollection) {
        int balance = 0;
        int activityBalance = 0;

        if (pointSummaryCollection != null && pointSummaryCollection.size() != 0) {
            for (int index = 0; index < pointSummaryCollection.size(); index++) {
                String type = pointSummaryCollection.get(index).getAccountGroupType();
                if (type.equalsIgnoreCase("G")) {
                    balance += pointSummaryCollection.get(index).getBalance();
                } else if (type.equalsIgnoreCase("A")) {
                    activityBalance += pointSummaryCollection.get(index).getBalance();
                }
            }
        }

        setBalance(balance);
        setActivityBalance(activityBalance);
        this.pointSummaryCollection = pointSummaryCollection;
    }

    public String getQRCodeType() {
        return QRCodeType;
    }

    public void setQRCodeType(String QRCodeType) {
        this.QRCodeType = QRCodeType;
    }

    public String getSourceDeviceID() {
        return sourceDeviceID;
    }

    public void setSourceDeviceID(String sourceDeviceID) {
        this.sourceDeviceID = sourceDeviceID;
    }

    /**
     * Only null is mapped to "" here, but an empty string is stored and returned as is, so callers
     * still never get null.
     */
    public String getActivityNO() {
        return ActivityNO == null ? "" : ActivityNO;
    }

    public void setActivityNO(String activityNO) {
        ActivityNO = (activityNO == null) ? "" : activityNO;
    }

    public String getRegisterID() {
        return RegisterID == null ? "" : RegisterID;
    }

    public void setRegisterID(String registerID) {
        RegisterID = (registerID == null) ? "" : registerID;
    }

    /**
     * Returned unchanged, so this may be null.
     */
    public String getMobileDeviceID() {
        return mobileDeviceID;
    }

    public void setMobileDeviceID(String deviceID) {
        mobileDeviceID = deviceID;
    }
}
