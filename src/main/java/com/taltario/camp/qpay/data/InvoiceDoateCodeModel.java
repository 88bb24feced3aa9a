/*
 * One donate-code entry with name, description, code and buyer id strings; InvoiceRuleModel keeps
 * a list of these.
 */
package com.taltario.camp.qpay.data;

public class InvoiceDoateCodeModel {

    private String name;
    public String getName() {
        return name.isEmpty() ? "" : name;
    }

    public void setName(String value) {
        name = value.isEmpty() ? "" : value;
    }

    private String description;
    public String getDescription() {
        return description.isEmpty() ? "" : description;
    }

    public void setDescription(String value) {
        description = value.isEmpty() ? "" : value;
    }

    private String donateCode;
    public String getDonateCode() {
        return donateCode.isEmpty() ? "" : donateCode;
    }

    public void setDonateCode(String value) {
        donateCode = value.isEmpty() ? "" : value;
    }


    private String buyerID;
    public String getBuyerID() {
        return buyerID.isEmpty() ? "" : buyerID;
    }

    public void setBuyerID(String value) {
        // Only setBuyerID in this class turns null into ""; the other setters call isEmpty
        // directly and need non-null input.
        buyerID = (value == null || value.isEmpty()) ? "" : value;
    }

}
