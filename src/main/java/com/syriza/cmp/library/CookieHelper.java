/*
 * Manages cookies in two stores: the WebView CookieManager and the java.net default CookieHandler.
 * setCookiesForWebView writes cookies for one URL, the two clear methods each wipe one store, and
 * clearAllCookies wipes both. The private factories turn any exception into false or null, and
 * callers skip the cookie work when the manager is null.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.CookieHandler;
import java.net.CookieStore;
import java.util.List;

public class CookieHelper {
    public static void setCookiesForWebView(Context context, String targetUrl, List<String> cookies) {
        // A null or empty list returns before CookieSyncManager or CookieManager is touched.
        if (cookies != null && cookies.size() > 0) {
            CookieSyncManagerCreateInstance(context);
            CookieManager cookieManager = CookieManagerCreateInstance();
            if (cookieManager != null) {
                cookieManager.setAcceptCookie(true);
                for (String item : cookies) {
                    // Carriage returns, line feeds and backslashes are removed first, so
                    // "id=1\r\n" is stored as "id=1".
                    cookieManager.setCookie(targetUrl, item.replaceAll("[\r\n\\\\]", ""));
                }
            }
            if (cookieManager != null) {
                // flush persists the cookies set above to storage.
                cookieManager.flush();
            }
        }
    }

    public static void clearCookiesForWebView(Context context) {
        CookieSyncManagerCreateInstance(context);
        CookieManager cookieManager = CookieManagerCreateInstance();
        if (cookieManager != null) {
            // Clears both persistent and session cookies.
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
        }
        if (cookieManager != null) {
            cookieManager.flush();
        }
    }

    public static void clearCookiesForJavaNet() {
        CookieHandler cookieHandler = CookieHandler.getDefault();
        // Only a java.net.CookieManager exposes a CookieStore here. A null handler or a handler of
        // another type is left untouched.
        if (cookieHandler != null && cookieHandler instanceof java.net.CookieManager) {
            java.net.CookieManager cookieManager = (java.net.CookieManager) cookieHandler;
            CookieStore cookieStore = cookieManager.getCookieStore();
            cookieStore.removeAll();
        }
    }

    public static void clearAllCookies(Context context) {
        clearCookiesForWebView(context);
        clearCookiesForJavaNet();
    }

    private static boolean CookieSyncManagerCreateInstance(Context context) {
        boolean result = false;
        try {
            // Uses the application context. The created instance is not kept; only success or
            // failure is reported.
            CookieSyncManager.createInstance(context.getApplicationContext());
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }

    private static CookieManager CookieManagerCreateInstance() {
        CookieManager result = null;
        try {
            result = CookieManager.getInstance();
        } catch (Exception ignored) {
        }
        return result;
    }
}
