/*
 * Holds the company details used for login: short and long descriptions, a logo path, the company
 * name, and an optional login account and login date. The constructors chain, with each longer
 * form calling the shorter one and then setting one more field. getBundle and the Bundle
 * constructor use the same six keys, so an object can pass through an intent or saved state and be
 * rebuilt. The static getCompanyLogoFile returns the logo's fixed location in internal storage.
 */
package com.syriza.cmp.data;

import android.content.Context;
import android.os.Bundle;

import java.io.File;

public class CompanyInformation {
    private String mLoginShortDescription;
    private String mLoginLongDescription;
    private String mCompanyLogoPath;
    private String mCompanyName;
    private String mLoginAccount;
    /**
     * Stays 0 unless a login date is passed to the six-argument constructor or set through
     * setLoginDate.
     */
    private long mLoginDate;

    /**
     * Get CompanyLogo file, This file stored in the app's internal files directory
     */
    public static File getCompanyLogoFile(Context context) {
        File destFile = null;
        File destFloder = context.getFilesDir();
        // Only builds the path "CompanyLogo.png" under getFilesDir(); it does not create the file
        // or check that it exists.
        destFile = new File(destFloder, "CompanyLogo.png");
        return destFile;
    }

    public CompanyInformation(String shortDescription, String longDescription, String logoImagePath,
            String companyName) {
        // The four-argument form leaves the login account null and the login date 0.
        super();
        this.mLoginShortDescription = shortDescription;
        this.mLoginLongDescription = longDescription;
        this.mCompanyLogoPath = logoImagePath;
        this.mCompanyName = companyName;
    }

    public CompanyInformation(String shortDescription, String longDescription, String logoImagePath,
            String companyName, String loginAccount) {
        this(shortDescription, longDescription, logoImagePath, companyName);
        this.mLoginAccount = loginAccount;
    }

    public CompanyInformation(String shortDescription, String longDescription, String logoImagePath,
            String companyName, String loginAccount, long loginDate) {
        this(shortDescription, longDescription, logoImagePath, companyName, loginAccount);
        this.mLoginDate = loginDate;
    }

    /**
     * Constructing a CompanyInformation object from a bundle made by getBundle.
     */
    public CompanyInformation(Bundle b) {
        // A Bundle missing a key still works: a missing string becomes null and a missing date
        // becomes 0.
        this(b.getString("LoginShortDescription"),
                b.getString("LoginLongDescription"),
                b.getString("CompanyLogoPath"),
                b.getString("CompanyName"),
                b.getString("LoginAccount"),
                b.getLong("LoginDate"));
    }

    public String getLoginShortDescription() {
        return this.mLoginShortDescription;
    }

    public String getLoginLongDescription() {
        return this.mLoginLongDescription;
    }

    public String getCompanyLogoPath() {
        return this.mCompanyLogoPath;
    }

    public String getCompanyName() {
        return this.mCompanyName;
    }

    /**
     * Key names here must match those read by the Bundle constructor, or the rebuilt object will
     * have null or 0 fields.
     */
    public Bundle getBundle() {
        Bundle b = new Bundle();
        b.putString("LoginShortDescription", this.mLoginShortDescription);
        b.putString("LoginLongDescription", this.mLoginLongDescription);
        b.putString("CompanyLogoPath", this.mCompanyLogoPath);
        b.putString("CompanyName", this.mCompanyName);
        b.putString("LoginAccount", this.mLoginAccount);
        b.putLong("LoginDate", this.mLoginDate);
        return b;
    }

    /**
     * Account and date are the only fields that can change after construction.
     */
    public void setLoginAccount(String loginAccount) {
        this.mLoginAccount = loginAccount;
    }

    public String getLoginAccount() {
        return this.mLoginAccount;
    }

    public void setLoginDate(long loginDate) {
        this.mLoginDate = loginDate;
    }

    public long getLoginDate() {
        return this.mLoginDate;
    }
}
