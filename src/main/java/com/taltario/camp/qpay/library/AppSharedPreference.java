/*
 * Persists the signed-in user's profile, the API URL, the API key and a role agreement date as
 * strings in mSharedPref, which is inherited from the base class. setUserInfo writes the whole
 * profile in one commit. getUserInfo rebuilds the profile by passing this object to the UserInfo
 * constructor, which calls each single-field getter. Single-field setters change the nickname,
 * user type or balance without rewriting the rest. Each getter falls back to an empty string for a
 * key never written. Each setter uses commit, which writes synchronously and returns whether the
 * write succeeded.
 */
package com.taltario.camp.qpay.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltario.camp.qpay.data.UserInfo;

public class AppSharedPreference extends com.syriza.cmp.library.AppSharedPreference {

    // 儲存變數名稱放置處
    private static final String PREFERENCE_KEY_USER_INFO_LOGIN_ID                 = "u_login_id";
    /**
     * Each key must stay distinct and unchanged once data is stored, because renaming a key makes
     * its earlier saved value unreachable.
     */
    private static final String PREFERENCE_KEY_USER_INFO_USER_SYSTEM_ID           = "u_user_system_id";
    private static final String PREFERENCE_KEY_USER_INFO_NICK_NAME                = "u_nick_name";
    private static final String PREFERENCE_KEY_USER_INFO_USER_EMAIL               = "u_user_mail";
    private static final String PREFERENCE_KEY_USER_INFO_USER_FIRST_NAME          = "u_user_first_name";
    private static final String PREFERENCE_KEY_USER_INFO_USER_LAST_NAME           = "u_user_last_name";
    private static final String PREFERENCE_KEY_USER_INFO_USER_CITY                = "u_user_city";
    private static final String PREFERENCE_KEY_USER_INFO_USER_STATE               = "u_user_state";
    private static final String PREFERENCE_KEY_USER_INFO_USER_ZIP                 = "u_user_zip";
    private static final String PREFERENCE_KEY_USER_INFO_USER_ADDRESS             = "u_user_address";
    private static final String PREFERENCE_KEY_USER_INFO_USER_ADDRESS2            = "u_user_address2";
    private static final String PREFERENCE_KEY_USER_INFO_USER_PHONE               = "u_user_phone";
    private static final String PREFERENCE_KEY_USER_INFO_USER_FAX                 = "u_user_fax";
    private static final String PREFERENCE_KEY_USER_INFO_USER_COUNTRY             = "u_user_country";
    private static final String PREFERENCE_KEY_USER_INFO_USER_IMAGE               = "u_user_image";
    private static final String PREFERENCE_KEY_USER_INFO_USER_THUMB               = "u_user_thumb";
    private static final String PREFERENCE_KEY_USER_INFO_USER_ABOUT_ME            = "u_user_about_me";
    private static final String PREFERENCE_KEY_USER_INFO_AGREE_POINT_BUYER_DATE   = "u_agree_point_buyer_date";
    private static final String PREFERENCE_KEY_USER_INFO_AGREE_POINT_SELLER_DATE  = "u_agree_point_seller_date";
    private static final String PREFERENCE_KEY_USER_INFO_AGREE_BUYER_DATE         = "u_agree_buyer_date";
    private static final String PREFERENCE_KEY_USER_INFO_AGREE_SELLER_DATE        = "u_agree_seller_date";
    private static final String PREFERENCE_KEY_USER_INFO_USER_TYPE                = "u_user_type";
    private static final String PREFERENCE_KEY_USER_INFO_BALANCE                  = "u_balance";
    /**
     * These two keys share the u_ prefix but are written only by setApiUrl and setApiKey, never by
     * setUserInfo.
     */
    private static final String PREFERENCE_KEY_USER_INFO_API_URL                  = "u_api_url";
    private static final String PREFERENCE_KEY_USER_INFO_API_KEY                  = "u_api_key";

    private static final String PREFERENCE_KEY_QMALL_ROLE_AGREE_DATE              = "q_role_agree_date";

    ///////////////////////////////////////////////////////////////////////
    ///    建構子
    ///////////////////////////////////////////////////////////////////////
    public AppSharedPreference(Context context) {
        super(context);
    }

    //////////////////////////////////////////////////////////////////////
    ///    User Info
    //////////////////////////////////////////////////////////////////////
    public boolean setUserInfo( UserInfo userInfo ){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PREFERENCE_KEY_USER_INFO_LOGIN_ID,                  userInfo.getLoginId());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_SYSTEM_ID,            userInfo.getUserSystemId());
        editor.putString(PREFERENCE_KEY_USER_INFO_NICK_NAME,                 userInfo.getNickName());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_EMAIL,                userInfo.getUserEmail());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_FIRST_NAME,           userInfo.getUserFirstName());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_LAST_NAME,            userInfo.getUserLastName());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_CITY,                 userInfo.getUserCity());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_STATE,                userInfo.getUserState());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_ZIP,                  userInfo.getUserZip());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_ADDRESS,              userInfo.getUserAddress());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_ADDRESS2,             userInfo.getUserAddress2());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_PHONE,                userInfo.getUserPhone());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_FAX,                  userInfo.getUserFax());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_COUNTRY,              userInfo.getUserCountry());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_IMAGE,                userInfo.getUserImage());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_THUMB,                userInfo.getUserThumb());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_ABOUT_ME,             userInfo.getAboutMe());
        editor.putString(PREFERENCE_KEY_USER_INFO_AGREE_POINT_BUYER_DATE,    userInfo.getAgreePointBuyerDate());
        editor.putString(PREFERENCE_KEY_USER_INFO_AGREE_POINT_SELLER_DATE,   userInfo.getAgreePointSellerDate());
        editor.putString(PREFERENCE_KEY_USER_INFO_AGREE_BUYER_DATE,          userInfo.getAgreeBuyerDate());
        editor.putString(PREFERENCE_KEY_USER_INFO_AGREE_SELLER_DATE,         userInfo.getAgreeSellerDate());
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_TYPE,                 userInfo.getUserType());
        editor.putString(PREFERENCE_KEY_USER_INFO_BALANCE,                   userInfo.getBalance());
        return editor.commit();
    }

    /**
     * Returns a new snapshot on each call, including the API URL. Editing that object does not
     * write back to preferences.
     */
    public UserInfo getUserInfo(){
        return new UserInfo(this);
    }

    /**
     * An empty result means either the key was never saved or it was saved empty; every getter
     * below behaves the same way.
     */
    public String getUserInfoLoginId(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_LOGIN_ID,"");
    }

    public String getUserInfoUserSystemId(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_SYSTEM_ID,"");
    }

    public String getUserInfoNickName() {
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_NICK_NAME, "");
    }

    /**
     * Updates only the nickname key. A UserInfo built earlier keeps its old nickname until
     * getUserInfo is called again.
     */
    public boolean setUserInfoNickName(String nickName) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PREFERENCE_KEY_USER_INFO_NICK_NAME, nickName);
        return editor.commit();
    }

    public String getUserInfoUserEmail(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_EMAIL,"");
    }

    public String getUserInfoUserFirstName(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_FIRST_NAME,"");
    }

    public String getUserInfoUserLastName(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_LAST_NAME,"");
    }

    public String getUserInfoUserCity(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_CITY,"");
    }

    public String getUserInfoUserState(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_STATE,"");
    }

    public String getUserInfoUserZip(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_ZIP,"");
    }

    public String getUserInfoUserAddress(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_ADDRESS,"");
    }

    public String getUserInfoUserAddress2(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_ADDRESS2,"");
    }

    public String getUserInfoUserPhone(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_PHONE,"");
    }

    public String getUserInfoUserFax(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_FAX,"");
    }

    public String getUserInfoUserCountry(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_COUNTRY,"");
    }

    public String getUserInfoUserImage(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_IMAGE,"");
    }

    public String getUserInfoUserThumb(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_THUMB,"");
    }

    public String getUserInfoUserAboutMe(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_ABOUT_ME,"");
    }

    public String getUserInfoAgreePointBuyerDate(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_AGREE_POINT_BUYER_DATE,"");
    }

    public String getUserInfoAgreePointSellerDate(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_AGREE_POINT_SELLER_DATE,"");
    }

    public String getUserInfoAgreeBuyerDate(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_AGREE_BUYER_DATE,"");
    }

    public String getUserInfoAgreeSellerDate(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_AGREE_SELLER_DATE,"");
    }

    public String getUserInfoUserType(){
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_USER_TYPE,"");
    }

    /**
     * Replaces the whole type string. To keep existing codes, pass the combined value, such as the
     * "BS" that UserInfo.addUserType("B", "S") returns.
     */
    public boolean setUserInfoUserType( String userType ) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PREFERENCE_KEY_USER_INFO_USER_TYPE, userType);
        return editor.commit();
    }

    public String getUserInfoBalance() {
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_BALANCE, "");
    }

    /**
     * Stores the text as given, with no number check. A null value removes the key, so the getter
     * then returns an empty string.
     */
    public boolean setUserInfoBalance(String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PREFERENCE_KEY_USER_INFO_BALANCE, value);
        return editor.commit();
    }

    /**
     * Read both here and by UserInfo's preference constructor; returns an empty string until
     * setApiUrl has run.
     */
    public String getApiUrl() {
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_API_URL, "");
    }
    public boolean setApiUrl(String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PREFERENCE_KEY_USER_INFO_API_URL, value);
        return editor.commit();
    }

    /**
     * Not part of UserInfo; only this getter reads the key that setApiKey writes.
     */
    public String getApiKey() {
        return mSharedPref.getString(PREFERENCE_KEY_USER_INFO_API_KEY, "");
    }
    public boolean setApiKey(String value) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PREFERENCE_KEY_USER_INFO_API_KEY, value);
        return editor.commit();
    }

    /**
     * Kept under its own q_ key, outside the profile, so setUserInfo never overwrites it.
     */
    public String getQMallRoleAgreeDate(){
        return mSharedPref.getString(PREFERENCE_KEY_QMALL_ROLE_AGREE_DATE,"");
    }

    public boolean setQMallRoleAgreeDate(String value){
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PREFERENCE_KEY_QMALL_ROLE_AGREE_DATE,value);
        return editor.commit();
    }

}
