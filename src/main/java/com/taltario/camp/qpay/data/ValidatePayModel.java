/*
 * Holds a pay validation result as four strings: a number, its expiry date, the remaining seconds
 * and a prompt message. There is no constructor, so each field starts as null. Each getter calls
 * isEmpty on its field and each setter calls it on its argument, so a field must be set with a
 * non-null value before it is read.
 */
package com.taltario.camp.qpay.data;

public class ValidatePayModel {
    private String validateNumber;
    private String validateExpireDate;
    private String remainSeconds;
    private String promptMessage;

    public String getValidateNumber() {
        return (this.validateNumber.isEmpty()) ? "" : this.validateNumber;
    }

    public void setValidateNumber(String validateNumber) {
        this.validateNumber = (validateNumber.isEmpty()) ? "" : validateNumber;
    }

    public String getValidateExpireDate() {
        return (this.validateExpireDate.isEmpty()) ? "" : this.validateExpireDate;
    }

    public void setValidateExpireDate(String validateExpireDate) {
        this.validateExpireDate = (validateExpireDate.isEmpty()) ? "" : validateExpireDate;
    }

    public String getRemainSeconds() {
        return (this.remainSeconds.isEmpty()) ? "" : this.remainSeconds;
    }

    public void setRemainSeconds(String remainSeconds) {
        this.remainSeconds = (remainSeconds.isEmpty()) ? "" : remainSeconds;
    }

    public String getPromptMessage() {
        return (this.promptMessage.isEmpty()) ? "" : this.promptMessage;
    }

    public void setPromptMessage(String promptMessage) {
        this.promptMessage = (promptMessage.isEmpty()) ? "" : promptMessage;
    }

}
