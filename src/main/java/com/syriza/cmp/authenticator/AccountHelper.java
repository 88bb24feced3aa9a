/*
 * Account helper whose methods return fixed results and never use their arguments. addAccount
 * returns false, removeAccount reports failure, and getAccount reports that an account exists but
 * passes null for every field. Callbacks run synchronously on the caller's thread, and a null
 * callback is skipped.
 */
package com.syriza.cmp.authenticator;

import android.content.Context;

public class AccountHelper{

    public interface GetAccountInfoCallBack{
        void accountInfoResult(boolean hasAccount, String companyName, String companyId, String userId, String userName, String token, String email);
    }

    public interface RemoveAccountCallBack{
        void removeAccountResult(boolean isSuccess);
    }

    public static boolean addAccount(Context act, String companyName, String companyId, String userId, String userName, String strToken, String email){
        return false;
    }

    public static void removeAccount(Context act, String companyId, RemoveAccountCallBack back){
        if(back!=null){
            back.removeAccountResult(false);
        }
    }

    public static void getAccount(Context act, String companyName, String companyId, GetAccountInfoCallBack back){
        if(back!=null){
            back.accountInfoResult(true, null , null , null ,null ,null ,null);
        }
    }
}
