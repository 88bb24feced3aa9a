/*
 * Pairs one AccountDataModel with a list of PayeeAccountModel entries; both start null and are
 * stored as given, without copying.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class PayeeAccountListModel {
    private AccountDataModel accountData;
    private ArrayList<PayeeAccountModel> payeeAccountList;

    public AccountDataModel getAccountData() {
        return accountData;
    }

    public void setAccountData(AccountDataModel accountData) {
        this.accountData = accountData;
    }

    public ArrayList<PayeeAccountModel> getPayeeAccountList() {
        return payeeAccountList;
    }

    public void setPayeeAccountList(ArrayList<PayeeAccountModel> payeeAccountList) {
        this.payeeAccountList = payeeAccountList;
    }
}
