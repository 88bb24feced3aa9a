/*
 * Holds three key names, their values loaded lazily from string resources, and three int status
 * codes. Each getter reads its value once, from the first Context passed, and caches it in a
 * static field for the life of the process. Later resource or locale changes are therefore not
 * picked up.
 */
package com.syriza.cmp.library;

import android.content.Context;

import com.syriza.cmp.R;

public class ConstantUtilities {
    public static final String AUTHENTICATIONCODE = "AuthenticationCode";
    public static final String CONTAINERNAME = "ContainerName";
    public static final String ROLES = "Roles";

    private static String ROLESVALUE;
    private static String AUTHENTICATIONVALUE;
    private static String CONTAINERVALUE;

    /**
     * OK is 65536, so READY is 65537 and FAIL is 65538, three consecutive codes.
     */
    public static final int OK = 65536;
    public static final int READY = OK + 1;
    public static final int FAIL = OK + 2;

    public static String getContainerValue(Context context) {
        if (CONTAINERVALUE == null)
            CONTAINERVALUE = context.getString(R.string.khc);
        return CONTAINERVALUE;
    }

    public static String getRolesValue(Context context) {
        if (ROLESVALUE == null)
            ROLESVALUE = context.getString(R.string.khr);
        return ROLESVALUE;
    }

    public static String getAuthenticationValue(Context context) {
        if (AUTHENTICATIONVALUE == null)
            AUTHENTICATIONVALUE = context.getString(R.string.kha);
        return AUTHENTICATIONVALUE;
    }

}
