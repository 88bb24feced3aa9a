package com.taltario.camp.qpay.restapi.mycar;

import android.content.Context;

/**
 * Fetches one page (up to 20) of the articles older than ReplyDateTime, newest first. An empty
 * ReplyDateTime asks for the newest page. Request and reply are those of GetAfterArticles.
 */
public class API_Announcement_GetPreviousArticles extends API_Announcement_GetAfterArticles {
    private static final String API = "Announcement/1001-0110001818/GetPreviousArticles";

    public interface API_Announcement_GetPreviousArticlesCallBack extends API_Announcement_GetAfterArticlesCallBack {
    }

    public API_Announcement_GetPreviousArticles(Context context, String ReplyDateTime, boolean showLoading) {
        super(context, API, "ReplyDateTime", ReplyDateTime, showLoading);
    }
}
