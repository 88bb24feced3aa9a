/*
 * Interface through which a build supplies the app's identity, build type, APK details and store
 * details.
 */
package com.syriza.cmp;

import android.content.Context;

public interface IConfiguration {
    boolean isReleaseForStore();

    String getAppName(Context context);

    String getAppPlatform();

    int getAppBuildType();

    String getAppAPKName();

    String getAppAPKURL();

    String getStorePackageName();

    String getProductId();

    String getStoreAppURL();
}
