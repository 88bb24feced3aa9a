/*
 * Holds a config entry: a config id and value, four description strings numbered 1, 2, 3 and 6,
 * and an int controlIndex. Each String getter and setter calls isEmpty without a null check, so
 * every String field must be set with a non-null value before it is read.
 */
package com.taltario.camp.qpay.data;

public class MemberTermModel {

    private String configID;
    public String getConfigID() {
        return configID.isEmpty() ? "" : configID;
    }

    public void setConfigID(String value) {
        configID = value.isEmpty() ? "" : value;
    }

    /**
     * Kept as a plain string whatever it encodes; no parsing happens here.
     */
    private String configValue;
    public String getConfigValue() {
        return configValue.isEmpty() ? "" : configValue;
    }
    public void setConfigValue(String value) {
        configValue = value.isEmpty() ? "" : value;
    }

    private String description1;
    public String getDescription1() {
        return description1.isEmpty() ? "" : description1;
    }
    public void setDescription1(String value) {
        description1 = value.isEmpty() ? "" : value;
    }

    private String description2;
    public String getDescription2() {
        return description2.isEmpty() ? "" : description2;
    }
    public void setDescription2(String value) {
        description2 = value.isEmpty() ? "" : value;
    }

    private String description3;
    public String getDescription3() {
        return description3.isEmpty() ? "" : description3;
    }
    public void setDescription3(String value) {
        description3 = value.isEmpty() ? "" : value;
    }


    private String description6;
    public String getDescription6() {
        return description6.isEmpty() ? "" : description6;
    }
    public void setDescription6(String value) {
        description6 = value.isEmpty() ? "" : value;
    }


    /**
     * An int with no range check; it is 0 until set.
     */
    private int controlIndex;
    public int getControlIndex() {
        return controlIndex;
    }
    public void setControlIndex(int value) {
        controlIndex = value;
    }

}
