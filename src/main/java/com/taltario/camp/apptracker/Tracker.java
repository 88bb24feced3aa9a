/*
 * Declares what the app records through its tracker: app open and close, screen views, generic
 * events singly or as parallel arrays, errors and fatal errors, each tagged with a user id, plus
 * release and access to the application context.
 */
package com.taltario.camp.apptracker;

import android.content.Context;

public interface Tracker {
    /**
     * Severity codes sent as strings: getType gives "1" for High, "2" for Middle and "3" for Low.
     */
    enum ErrorType {
        High("1"), Middle("2"), Low("3");
        private String typeCode;
        ErrorType(String typeCode) {
            this.typeCode = typeCode;
        }
        public String getType() { return typeCode;}
    }
    void recordOpenAppEvent(String userId, String appPackageName);
    void recordCloseAppEvent(String userId);
    void release();
    void recordError(String userId, ErrorType type, String errorMessage);
    void recordFatalError(String userId, String errorMessage);
    Context getApplicationContext();
    void recordOpenViewEvent(String userId, String event);
    void recordEvent(String userId, String event, String func, String param);
    void recordEvent(String userId, String event, String func, String param, boolean isFirebase);
    void recordEvent(String userId, String[] events, String[] fun,
                     String[] params, String userIp);
    void recordEvent(String userId, String[] events, String[] fun,
                     String[] params, String userIp, boolean isFirebase);
}
