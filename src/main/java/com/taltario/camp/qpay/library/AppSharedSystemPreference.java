/*
 * Stores one token string in the inherited mSharedPref under the key "token_qpay". setTokenQPay
 * writes it with a synchronous commit and returns whether the commit succeeded. getTokenPay reads
 * it back and returns an empty string when nothing has been saved.
 */
package com.taltario.camp.qpay.library;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSharedSystemPreference extends com.syriza.cmp.library.AppSharedSystemPreference {
    // 儲存變數名稱放置處
    private static final String PREFERENCE_KEY_TOKEN_MYAPP = "token_qpay";

    ///////////////////////////////////////////////////////////////////////
    ///    建構子
    ///////////////////////////////////////////////////////////////////////
    public AppSharedSystemPreference(Context context) {
        super(context);
    }

    //////////////////////////////////////////////////////////////////////
    ///    Token
    //////////////////////////////////////////////////////////////////////
    public boolean setTokenQPay( String value){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PREFERENCE_KEY_TOKEN_MYAPP, value );
        return editor.commit();
    }

    public String getTokenPay(){
        return mSharedPref.getString(PREFERENCE_KEY_TOKEN_MYAPP,"");
    }
}
