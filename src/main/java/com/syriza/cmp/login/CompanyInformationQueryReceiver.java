/*
 * Answers an ordered broadcast that asks for company information and decides whether this app's
 * stored copy should replace the result set by earlier receivers. It compares the stored copy's
 * login date with the LoginDate in the current result extras and passes on the newer one.
 */
package com.syriza.cmp.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.syriza.cmp.data.CompanyInformation;
import com.syriza.cmp.library.AppSharedSystemPreference;

public class CompanyInformationQueryReceiver extends BroadcastReceiver {

    public CompanyInformationQueryReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = getResultExtras(false);
        // With no result extras yet, the incoming date counts as 0, so any stored copy with a
        // positive date wins.
        long loginDate = (extras == null) ? 0L : extras.getLong("LoginDate", 0L);
        AppSharedSystemPreference appSharedSystemPreference = new AppSharedSystemPreference(context);
        CompanyInformation companyInformation = appSharedSystemPreference.getCompanyInformation();
        if (null != companyInformation) {
            // A stored copy with no login date borrows the user token expiry date for the
            // comparison.
            if (companyInformation.getLoginDate() == 0)
                companyInformation.setLoginDate(appSharedSystemPreference.getUserTokenExpireDate());
            // The stored bundle replaces the result when it is strictly newer or when the intent
            // carries no LoginAccount; on equal dates the earlier result is kept.
            if ((companyInformation.getLoginDate() > loginDate) || TextUtils.isEmpty(intent.getStringExtra("LoginAccount"))) {
                setResultExtras(companyInformation.getBundle());
            } else {
                setResultExtras(extras);
            }
        } else {
            setResultExtras(extras);
        }
    }
}
