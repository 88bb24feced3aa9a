/*
 * Plain holder for a notice's title, body, app parameter and creation date, with no parcelling or
 * JSON. Each isEmpty() check returns the same string either way, so it only decides whether a null
 * value throws NullPointerException. Every getter and setter except setCreateDate dereferences its
 * value, and getAppParameter alone maps null to "".
 */
package com.taltario.camp.qpay.data;

public class NoticeModel {

    private String messageTitle;

    public String getMessageTitle() {
        return messageTitle.isEmpty() ? "" : messageTitle;
    }

    public void setMessageTitle(String appSubject) {
        this.messageTitle = appSubject.isEmpty() ? "" : appSubject;
    }

    private String messageContent;

    public String getMessageContent() {
        return messageContent.isEmpty() ? "" : messageContent;
    }

    public void setMessageContent(String appBody) {
        this.messageContent = appBody.isEmpty() ? "" : appBody;
    }

    private String appParameter;

    public String getAppParameter() {
        return appParameter == null || appParameter.isEmpty() ? "" : appParameter;
    }

    public void setAppParameter(String appParameter) {
        this.appParameter = appParameter.isEmpty() ? "" : appParameter;
    }

    private String createDate;

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateDate() {
        return createDate.isEmpty() ? "" : createDate;
    }

    public void setAppCreateDate(String appCreateDate) {
        this.createDate = appCreateDate.isEmpty() ? "" : appCreateDate;
    }
}
