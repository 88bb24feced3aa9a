package com.taltario.camp.qpay.data;

/**
 * One payee a transfer can go to. Gson fills it from a row of payeeAccountList, from
 * payeeAccountData, or from the whole JSON of a scanned transfer code (QR code type 5), and it
 * travels between screens as Gson JSON under "transferListModel". The text getters map null to "".
 */
public class PayeeAccountModel {
    private String accountID;
    private String name;
    private String companyPlantName;
    private String depName;
    private String portraitUrl;

    public String getAccountID() {
        return accountID != null ? accountID : "";
    }

    public String getName() {
        return name != null ? name : "";
    }

    public String getCompanyPlantName() {
        return companyPlantName != null ? companyPlantName : "";
    }

    public String getDepName() {
        return depName != null ? depName : "";
    }

    /**
     * Returned as stored: Picasso takes a null path (and shows its error image) but throws on "".
     */
    public String getPortraitUrl() {
        return portraitUrl;
    }
}
