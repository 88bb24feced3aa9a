/*
 * Holds one agreement's text and metadata in public String fields named after the JSON payload
 * keys.
 */
package com.syriza.cmp.data;

public class AgreementData {

    //JSON Payload Paramter - Agreement Content
    public String Id;
    public String AgreementTitle;
    public String AgreementContent;
    public String Language;
    public String Type;
    public String Version;

}
