/*
 * Holds two unread counters, one for articles and one for notifications, as plain ints that start
 * at 0 and have no range checks.
 */
package com.taltario.camp.qpay.data;

public class MessageUnReadModel {

    private int article;

    public int getArticle() {
        return article;
    }

    public void setArticle(int value) {
        article = value;
    }


    private int notification;

    public int getNotification() {
        return notification;
    }

    public void setNotification(int value) {
        notification = value;
    }
}
