/*
 * Fixed build settings for the Google Play release of the app, served through IConfiguration.
 * APP_BUILD_TYPE picks one of the BUILD_ constants at compile time and every isReleaseFor check
 * compares against it, so with the current choice isReleaseForStore and isReleaseForGooglePlay
 * return true and the other checks false. Store links and package names are built from
 * BuildConfig.APPLICATION_ID.
 */
package com.taltario.camp.qpay;

import android.content.Context;

import com.syriza.cmp.IConfiguration;

public final class Configuration implements IConfiguration {
    //App Build Type
    private static final int BUILD_TEST = 0;
    private static final int BUILD_RELEASE = 1;
    private static final int BUILD_RELEASE_GOOGLE_PLAY = 2;
    private static final int BUILD_RELEASE_360STORE = 3;
    private static final int BUILD_RELEASE_GOOGLE_PLAY_TEST = 4;
    private static final int BUILD_RELEASE_QQSTORE = 5;

    //Build this apk to which app store
    public static final int APP_BUILD_TYPE = BUILD_RELEASE_GOOGLE_PLAY;

    @Override
    public int getAppBuildType() {
        return APP_BUILD_TYPE;
    }

    public String getAppName() {
        return "com.taltario.camp.qpay";
    }
    @Override
    public String getAppAPKName() {
        return "QPay.apk";
    }
    @Override
    public String getAppAPKURL() {
        // Web page of the app's store listing, which opens in a browser.
        return "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
    }


    @Override
    public String getAppName(Context context) {
        return context.getPackageName();
    }

    @Override
    public String getStoreAppURL() {
        return "market://details?id=" + BuildConfig.APPLICATION_ID;
    }

    public String getAppManualURL() {
        return "https://manual.example/Manual/";
    }

    @Override
    public String getStorePackageName() {
        return "com.android.vending";
    }

    @Override
    public String getAppPlatform() {
        return "2";
    }

    @Override
    public String getProductId() {
        return "";
    }

    public boolean isReleaseForTest() {
        // True for debug builds or when APP_BUILD_TYPE is BUILD_TEST; with DEBUG false and the
        // Google Play type chosen here it returns false.
        return (BuildConfig.DEBUG) || (APP_BUILD_TYPE == BUILD_TEST);
    }


    @Override
    public boolean isReleaseForStore() {
        // Every store build type counts, including the Google Play test type; only BUILD_TEST and
        // BUILD_RELEASE do not.
        if((APP_BUILD_TYPE == BUILD_RELEASE_GOOGLE_PLAY) || (APP_BUILD_TYPE == BUILD_RELEASE_360STORE) || (APP_BUILD_TYPE == BUILD_RELEASE_QQSTORE) || (APP_BUILD_TYPE == BUILD_RELEASE_GOOGLE_PLAY_TEST)){
            return true;
        }
        return false;
    }

    public boolean isReleaseForGooglePlay() {
        return APP_BUILD_TYPE == BUILD_RELEASE_GOOGLE_PLAY;
    }

    public boolean isReleaseFor360Store() {
        return APP_BUILD_TYPE == BUILD_RELEASE_360STORE;
    }

    public boolean isReleaseForGooglePlayTest() {
        return APP_BUILD_TYPE == BUILD_RELEASE_GOOGLE_PLAY_TEST;
    }


    public static boolean isReleaseForQQStore() {
        return APP_BUILD_TYPE == BUILD_RELEASE_QQSTORE;
    }

}
