/*
 * Holds an invoice email address and an agree-mail status string.
 */
package com.taltario.camp.qpay.data;

public class InvoiceDataModel {

    private String invoiceMail;
    public String getInvoiceMail() {
        return invoiceMail.isEmpty() ? "" : invoiceMail;
    }

    public void setInvoiceMail(String value) {
        invoiceMail = value.isEmpty() ? "" : value;
    }


    private String agreeMailStatus;
    public String getAgreeMailStatus() {
        return agreeMailStatus.isEmpty() ? "" : agreeMailStatus;
    }

    public void setAgreeMailStatus(String value) {
        // This setter maps null to "", while setInvoiceMail needs a non-null value.
        agreeMailStatus = (value == null || value.isEmpty()) ? "" : value;
    }



}
