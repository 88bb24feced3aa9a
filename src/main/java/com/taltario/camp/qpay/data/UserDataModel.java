/*
 * Mutable account model for a points-based payment user. It holds contact, invoice, permission
 * flags, counters and a list of point summaries. String getters never return null: a null or empty
 * field reads as "". Setters require a non-null argument, except setAllowReceivePoint. Supplying
 * the point summary list also recomputes balance and activityBalance from the list entries, so
 * those two totals follow the most recent setPointSummaryCollection call unless their own setters
 * are called later.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

/**
 * Only a no-argument constructor is offered, so every field starts at its default: null for
 * strings, 0 for counters and an empty summary list. Values are filled through setters.
 */
public class UserDataModel {

    private String companyName;
    private String accountID;
    private String accountName;
    private String depname;
    private String invoiceMail;
    private String phoneNumber;
    private String buyerID;
    private String eMail;
    private String invoiceMail_Description;
    private String agreeMailStatus;
    private String allowEditInvoice;
    private String agreementStatus;
    private String payPasswordStatus;
    private String portraitPictureUrl;
    private int notificationCount;
    private int newsUnReadCount;
    private int passwordErrorCount;
    private String flowRule;
    private String apiVersion;
    private String mobileDeviceID;
    private String mobileDeviceDifferent;
    private String companyPlant;

    /**
     * Starts as an empty list, so its getter returns non-null until setPointSummaryCollection
     * stores null.
     */
    private ArrayList<PointSummaryModel> pointSummaryCollection = new ArrayList<>();

    /**
     * Derived totals. setPointSummaryCollection overwrites them, but their public setters can also
     * change them independently of the list.
     */
    private int balance;
    private int activityBalance;
    private String pointDescription;

    private String allowTransferPoint;
    private String allowBankTransaction;
    private String allowDisplayQRCode;
    private String companyContactDescription;
    private String allowReceivePoint;

    public UserDataModel() {

    }

    public String getCompanyPlant() {
        // Returns "" when the field is null (never set) or empty. Every other string getter here
        // follows the same rule, so callers need no null checks.
        return (null != companyPlant && false == companyPlant.isEmpty()) ? companyPlant : "";
    }

    public void setCompanyPlant(String companyPlant) {
        // Calls isEmpty on the argument, so passing null throws NullPointerException. An empty
        // argument is stored as "", and any other value is stored unchanged. Every string setter
        // except setAllowReceivePoint behaves this way.
        this.companyPlant = true == companyPlant.isEmpty() ? "" : companyPlant;
    }

    public String getAccountID() {
        return (null != accountID && false == accountID.isEmpty()) ? accountID : "";
    }

    public void setAccountID(String accountID) {
        this.accountID = true == accountID.isEmpty() ? "" : accountID;
    }

    public String getAccountName() {
        return (null != accountName && false == accountName.isEmpty()) ? accountName : "";
    }

    public void setAccountName(String accountName) {
        this.accountName = true == accountName.isEmpty() ? "" : accountName;
    }

    public String getDepname() {
        return (null != depname && false == depname.isEmpty()) ? depname : "";
    }

    public void setDepname(String depname) {
        this.depname = true == depname.isEmpty() ? "" : depname;
    }

    public String getInvoiceMail() {
        return (null != invoiceMail && false == invoiceMail.isEmpty()) ? invoiceMail : "";
    }

    public void setInvoiceMail(String invoiceMail) {
        this.invoiceMail = true == invoiceMail.isEmpty() ? "" : invoiceMail;
    }

    public String getPhoneNumber() {
        return (null != phoneNumber && false == phoneNumber.isEmpty()) ? phoneNumber : "";
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = true == phoneNumber.isEmpty() ? "" : phoneNumber;
    }

    public String getInvoiceMail_Description() {
        return (null != invoiceMail_Description && false == invoiceMail_Description.isEmpty()) ? invoiceMail_Description : "";
    }

    public void setInvoiceMail_Description(String invoiceMail_Description) {
        this.invoiceMail_Description = true == invoiceMail_Description.isEmpty() ? "" : invoiceMail_Description;
    }

    public String getAgreeMailStatus() {
        return (null != agreeMailStatus && false == agreeMailStatus.isEmpty()) ? agreeMailStatus : "";
    }

    public void setAgreeMailStatus(String agreeMailStatus) {
        this.agreeMailStatus = true == agreeMailStatus.isEmpty() ? "" : agreeMailStatus;
    }

    public String getAllowEditInvoice() {
        return (null != allowEditInvoice && false == allowEditInvoice.isEmpty()) ? allowEditInvoice : "";
    }

    public void setAllowEditInvoice(String allowEditInvoice) {
        this.allowEditInvoice = true == allowEditInvoice.isEmpty() ? "" : allowEditInvoice;
    }

    public String getBuyerID() {
        return (null != buyerID && false == buyerID.isEmpty()) ? buyerID : "";
    }

    public void setBuyerID(String buyerID) {
        this.buyerID = true == buyerID.isEmpty() ? "" : buyerID;
    }

    public String getEMail() {
        return (null != eMail && false == eMail.isEmpty()) ? eMail : "";
    }

    public void setEMail(String eMail) {
        this.eMail = true == eMail.isEmpty() ? "" : eMail;
    }

    public String getAgreementStatus() {
        return (null != agreementStatus && false == agreementStatus.isEmpty()) ? agreementStatus : "";
    }

    public void setAgreementStatus(String agreementStatus) {
        this.agreementStatus = true == agreementStatus.isEmpty() ? "" : agreementStatus;
    }

    public String getPayPasswordStatus() {
        return (null != payPasswordStatus && false == payPasswordStatus.isEmpty()) ? payPasswordStatus : "";
    }

    public void setPayPasswordStatus(String payPasswordStatus) {
        this.payPasswordStatus = true == payPasswordStatus.isEmpty() ? "" : payPasswordStatus;
    }

    /**
     * Plain int counters like this one have no defaulting; they read 0 until set.
     */
    public int getPasswordErrorCount() {
        return this.passwordErrorCount;
    }

    public void setPasswordErrorCount(int passwordErrorCount) {
        this.passwordErrorCount = passwordErrorCount;
    }

    public String getPortraitPictureUrl() {
        return (null != portraitPictureUrl && false == portraitPictureUrl.isEmpty()) ? portraitPictureUrl : "";
    }

    public void setPortraitPictureUrl(String portraitPictureUrl) {
        this.portraitPictureUrl = true == portraitPictureUrl.isEmpty() ? "" : portraitPictureUrl;
    }

    public int getNotificationCount() {
        return this.notificationCount;
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
    }

    public int getNewsUnReadCount() {
        return this.newsUnReadCount;
    }

    public void setNewsUnReadCount(int newsUnReadCount) {
        this.newsUnReadCount = newsUnReadCount;
    }

    public String getFlowRule() {
        return (null != flowRule && false == flowRule.isEmpty()) ? flowRule : "";
    }

    public void setFlowRule(String flowRule) {
        this.flowRule = true == flowRule.isEmpty() ? "" : flowRule;
    }

    public int getBalance() {
        return this.balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getActivityBalance() {
        return this.activityBalance;
    }

    public void setActivityBalance(int activityBalance) {
        this.activityBalance = activityBalance;
    }

    public ArrayList<PointSummaryModel> getPointSummaryCollection() {
        return pointSummaryCollection;
    }

    /**
     * Sums entry balances by group type, case-insensitively. "G" entries go to balance, "A"
     * entries go to activityBalance, and any other type is ignored. Example: entries G 100, g 50,
     * A 30, X 10 give balance 150 and activityBalance 30. Sums use int arithmetic, so totals
     * beyond the int range wrap.
     */
    public void setPointSummaryCollection(ArrayList<PointSummaryModel> pointSummaryCollection) {
        int balance = 0;
        int activityBalance = 0;

        // A null or empty list skips the loop, so both totals are reset to 0 rather than keeping
        // earlier values.
        if (null != pointSummaryCollection && 0 != pointSummaryCollection.size()) {
            for (int ndx = 0; pointSummaryCollection.size() > ndx; ndx++) {
                if (true == pointSummaryCollection.get(ndx).getAccountGroupType().equalsIgnoreCase("G")) {
                    balance += pointSummaryCollection.get(ndx).getBalance();
                } else if (true == pointSummaryCollection.get(ndx).getAccountGroupType().equalsIgnoreCase("A")) {
                    activityBalance += pointSummaryCollection.get(ndx).getBalance();
                }
            }
        }

        // Totals are assigned only after the loop, replacing any previous values, including ones
        // set directly through setBalance or setActivityBalance.
        this.setBalance(balance);
        this.setActivityBalance(activityBalance);

        // Keeps the caller's list reference, not a copy. A null argument is stored, after which
        // getPointSummaryCollection returns null.
        this.pointSummaryCollection = pointSummaryCollection;
    }

    public String getCompanyContactDescription() {
        return (null != companyContactDescription && false == companyContactDescription.isEmpty()) ? companyContactDescription : "";
    }

    public void setCompanyContactDescription(String companyContactDescription) {
        this.companyContactDescription = true == companyContactDescription.isEmpty() ? "" : companyContactDescription;
    }

    public String getApiVersion() {
        return (null != apiVersion && false == apiVersion.isEmpty()) ? apiVersion : "";
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = true == apiVersion.isEmpty() ? "" : apiVersion;
    }

    public String getMobileDeviceID() {
        return (null != mobileDeviceID && false == mobileDeviceID.isEmpty()) ? mobileDeviceID : "";
    }

    public void setMobileDeviceID(String mobileDeviceID) {
        this.mobileDeviceID = true == mobileDeviceID.isEmpty() ? "" : mobileDeviceID;
    }

    public String getMobileDeviceDifferent() {
        return (null != mobileDeviceDifferent && false == mobileDeviceDifferent.isEmpty()) ? mobileDeviceDifferent : "";
    }

    public void setMobileDeviceDifferent(String mobileDeviceDifferent) {
        this.mobileDeviceDifferent = true == mobileDeviceDifferent.isEmpty() ? "" : mobileDeviceDifferent;
    }

    /**
     * Reads the same eMail field as getEMail, and seteMail writes the same field as setEMail.
     * Either pair gives the same result.
     */
    public String geteMail() {
        return (null != eMail && false == eMail.isEmpty()) ? eMail : "";
    }

    public void seteMail(String eMail) {
        this.eMail = true == eMail.isEmpty() ? "" : eMail;
    }

    public String getAllowTransferPoint() {
        return (null != allowTransferPoint && false == allowTransferPoint.isEmpty()) ? allowTransferPoint : "";
    }

    public void setAllowTransferPoint(String allowTransferPoint) {
        this.allowTransferPoint = true == allowTransferPoint.isEmpty() ? "" : allowTransferPoint;
    }

    public String getAllowBankTransaction() {
        return (null != allowBankTransaction && false == allowBankTransaction.isEmpty()) ? allowBankTransaction : "";
    }

    public void setAllowBankTransaction(String allowBankTransaction) {
        this.allowBankTransaction = true == allowBankTransaction.isEmpty() ? "" : allowBankTransaction;
    }

    public String getAllowDisplayQRCode() {
        return (null != allowDisplayQRCode && false == allowDisplayQRCode.isEmpty()) ? allowDisplayQRCode : "";
    }

    public void setAllowDisplayQRCode(String allowDisplayQRCode) {
        this.allowDisplayQRCode = true == allowDisplayQRCode.isEmpty() ? "" : allowDisplayQRCode;
    }

    public String getCompanyName() {
        return (null != companyName && false == companyName.isEmpty()) ? companyName : "";
    }

    public void setCompanyName(String companyName) {
        this.companyName = true == companyName.isEmpty() ? "" : companyName;
    }

    public String getPointDescription() {
        return (null != pointDescription && false == pointDescription.isEmpty()) ?  pointDescription : "";
    }

    public void setPointDescription(String pointDescription) {
        this.pointDescription = true == pointDescription.isEmpty() ? "" : pointDescription;
    }

    /**
     * A null or empty value reads as "", as with the other string getters.
     */
    public String getAllowReceivePoint() {
        return (null != allowReceivePoint && false == allowReceivePoint.isEmpty()) ? allowReceivePoint : "";
    }

    public void setAllowReceivePoint(String allowReceivePoint) {
        // Stores the argument without the isEmpty check, so null is accepted here and later reads
        // as "" through the getter.
        this.allowReceivePoint = allowReceivePoint;
    }
}
