/*
 * Holds an invoice rule description, a prompt message and the list of donate-code entries.
 */
package com.taltario.camp.qpay.data;

import java.util.ArrayList;

public class InvoiceRuleModel {

    private String ruleDescription;
    public String getRuleDescription() {
        return ruleDescription.isEmpty() ? "" : ruleDescription;
    }

    public void setRuleDescription(String value) {
        ruleDescription = value.isEmpty() ? "" : value;
    }

    private String invoicePromptMessage;
    public String getInvoicePromptMessage() {
        return invoicePromptMessage.isEmpty() ? "" : invoicePromptMessage;
    }

    public void setInvoicePromptMessage(String value) {
        invoicePromptMessage = value.isEmpty() ? "" : value;
    }

    /**
     * Unlike the list fields in DepositModel, FAQListModel and CodeModel, this list has no initial
     * value and stays null until setDonateCodeList is called; the setter stores the given list by
     * reference.
     */
    private ArrayList<InvoiceDoateCodeModel> donateCodeList;
    public ArrayList<InvoiceDoateCodeModel> getDonateCodeList() {
        return donateCodeList;
    }

    public void setDonateCodeList(ArrayList<InvoiceDoateCodeModel> value) {
        donateCodeList = value;
    }


}
