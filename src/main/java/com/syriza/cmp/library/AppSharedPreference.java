/*
 * Stores per-user app settings in one Android SharedPreferences file, each value under its own
 * string key, through paired getters and setters. The constructor chooses the file once. It joins
 * the package name (with the freecall package mapped to com.syriza.cmp) and the current user read
 * from AppSharedSystemPreference, so each user gets separate values. An instance stays tied to the
 * user who was current when it was built. Each setter opens an editor, puts one value and commits
 * it synchronously, returning commit's success flag. Each getter returns a fixed default when its
 * key has never been written.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppSharedPreference {
	/**
	 * Context passed to the constructor. The preference file name is derived from it once, at
	 * construction.
	 */
	protected Context mContext;
	/**
	 * Per-user file opened in the constructor and shared by every getter and setter. If the
	 * current user changes later, this instance still points at the old user's file.
	 */
	protected SharedPreferences mSharedPref;

	public static final String PREFERENCE_KEY_SETTING_LOCATION = "setting_location";
	public static final String PREFERENCE_KEY_SETTING_LOCATION_DEFAULT_TEXT = "Unknow Location";
	/**
	 * Built as the default text plus a trailing comma. getSetting_LocationId returns "Unknow
	 * Location," when no location has been saved.
	 */
	public static final String PREFERENCE_KEY_SETTING_LOCATION_DEFAULT_VALUE = PREFERENCE_KEY_SETTING_LOCATION_DEFAULT_TEXT + ",";

    private static final String PREFERENCE_KEY_STREETNUMBER = "streetNumber";
	private static final String PREFERENCE_KEY_WEBDAVURL = "webdavurl";
	private static final String PREFERENCE_KEY_EXPIREDATE = "expiredate";

	private static final String PREFERENCE_KEY_WELCOME = "welcome";
	private static final String PREFERENCE_KEY_ROUTE = "route";
	private static final String PREFERENCE_KEY_SUBLOCALITY = "subLocality";
	private static final String PREFERENCE_KEY_LOCALITY = "locality";
	private static final String PREFERENCE_KEY_ADMINISTRATIVEAREA = "administrativeArea";
	private static final String PREFERENCE_KEY_COUNTRY = "country";
	/**
	 * The stored key string is "postaCode", not the constant's name. Editing the string would
	 * leave values already saved under the old key unreadable.
	 */
	private static final String PREFERENCE_KEY_POSTALCODE = "postaCode";
	private static final String PREFERENCE_KEY_FORMATTEDADDRESS = "formattedAddress";
	/**
	 * Key spelling is part of the saved data, so keep "gpsEanble" as it stands unless existing
	 * values are migrated.
	 */
	private static final String PREFERENCE_KEY_GPSEANBLE = "gpsEanble";
	private static final String PREFERENCE_KEY_LATITUDE = "latitude";
	private static final String PREFERENCE_KEY_LONGITUDE = "longitude";
	private static final String PREFERENCE_KEY_INCOMPANY = "inCompany";
	private static final String PREFERENCE_KEY_SENDERCOMPANYCODE = "sendCompanyCode";
    private static final String PREFERENCE_KEY_HOME = "home";

	private static final String PREFERENCE_KEY_BEFORECREATEDATE = "beforeCreateDate";
	private static final String PREFERENCE_KEY_AFTERCREATEDATE = "afterCreateDate";
	private static final String PREFERENCE_KEY_AFTERQUERYDATE_MODIFYDELETE = "afterQueryDate_MD";
	private static final String PREFERENCE_KEY_SAAS = "saas";
	private static final String PREFERENCE_KEY_OFFICECLOUD = "officecloud";
	private static final String PREFERENCE_KEY_SAASCOMPAREDATE = "saascomparedate";
	private static final String PREFERENCE_KEY_OFFICECLOUDCOMPAREDATE = "officecloudcomparedate";
	private static final String PREFERENCE_KEY_LATESTMESSAGEDATE = "latestmessagedate";
	private static final String PREFERENCE_KEY_SAMLLCOMPANY_DL = "samllcompany_download_ok";

	/**
	 * The biometric setting is stored as a String rather than a boolean. Reading this key with
	 * getBoolean would throw a ClassCastException.
	 */
	private static final String PREFERENCE_KEY_USE_BIOMETRIC_LOGIN = "biometric_login";

    /**
     * @Description パッケージ毎、かつ現在のユーザー毎のSharedPreferenceファイル名を返す
     * @param context
     * @return SharedPreferenceファイル名
     */
    private String getAppSharedPreferenceFileName(Context context)  {
		// Starts from the running package name, so different packages normally write different
		// files for the same user.
		String companyId = context.getPackageName();
		// The freecall package takes the same prefix as com.syriza.cmp, so both build identical
		// file names for the same user.
		if ("com.syriza.cmp.freecall".equals(companyId)) {
			companyId = "com.syriza.cmp";
		}
		// Reads the current user afresh on every construction, from a separate system-level
		// preference store.
		AppSharedSystemPreference preference = new AppSharedSystemPreference(context);
		String currentUser = preference.getCurrentUser();
		// With no current user the code is empty, and the name ends in ".preference." with nothing
		// after it. Every no-user session then shares that one file.
		String uCode = (currentUser == null) ? "" : currentUser;
		// ファイル名に使えない文字を"_"に置き換える
		Matcher illegal_characters = Pattern.compile("[\\\\/:\"*?<>|]+").matcher(uCode);
		String safeUCode = illegal_characters.replaceAll("_");
		// For example, package com.syriza.cmp and user "u01" give "com.syriza.cmp.preference.u01".
		return  companyId + ".preference." + safeUCode;
	}

	public AppSharedPreference(Context context) {
		mContext = context;
		// MODE_PRIVATE keeps the file readable only by this app's own user id.
		mSharedPref = context.getSharedPreferences(getAppSharedPreferenceFileName(context), Context.MODE_PRIVATE);
	}

	public String getSetting_LocationId() {
		// Returns the combined default string when the key is absent. A stored null is never
		// returned, because putString with null removes the key.
		String setting_location = mSharedPref.getString(PREFERENCE_KEY_SETTING_LOCATION, PREFERENCE_KEY_SETTING_LOCATION_DEFAULT_VALUE);
		return setting_location;
	}
    /**
     * 使用場所の設定値を保持する
     * @param locSetting
     * @return
     */
	public boolean setSetting_LocationId(String locSetting) {
		// Each setter commits its own editor, so writing several fields in a row costs one
		// synchronous disk write each.
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_SETTING_LOCATION,locSetting);
		// commit blocks until the write finishes and returns false if it failed. Callers on the
		// main thread pay that disk time.
		return editor.commit();
	}

	public String getToken() {
		// Unlike the other entries, the token key is a bare literal. Any other reader of this
		// value must use exactly "token".
		String token = mSharedPref.getString("token", "");

		return token;
	}

	public boolean setToken(String Token) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString("token", Token);
		return editor.commit();
	}

	public String getExpireDate() {
		String expiredate = mSharedPref.getString(PREFERENCE_KEY_EXPIREDATE,"");
		return expiredate;
	}

	public boolean setExpireDate(String expiredate) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_EXPIREDATE,expiredate);
		return editor.commit();
	}

	public boolean setWebDavUrl(String webDavUrl) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_WEBDAVURL,webDavUrl);
		return editor.commit();
	}

	public String getWebDavUrl() {
		String webDavUrl = mSharedPref.getString(PREFERENCE_KEY_WEBDAVURL,"");
		return webDavUrl;
	}

	public boolean setWelcome(boolean welcome) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(PREFERENCE_KEY_WELCOME,welcome);
		return editor.commit();
	}

	public boolean getWelcome() {
		// Defaults to true, so the first read on a fresh file gives true until setWelcome(false)
		// is saved.
		boolean welcome = mSharedPref.getBoolean(PREFERENCE_KEY_WELCOME,true);
		return welcome;
	}

    public boolean setStreetNumber(String streetNumber) {
        SharedPreferences.Editor editor = mSharedPref.edit();
        editor.putString(PREFERENCE_KEY_STREETNUMBER,streetNumber);
        return editor.commit();
    }

    public String getStreetNumber() {
        String streetNumber = mSharedPref.getString(PREFERENCE_KEY_STREETNUMBER,"");
        return streetNumber;
    }


	public boolean setRoute(String route) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_ROUTE,route);
		return editor.commit();
	}

	public String getRoute() {
		String route = mSharedPref.getString(PREFERENCE_KEY_ROUTE,"");
		return route;
	}

	public boolean setSubLocality(String subLocality) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_SUBLOCALITY,subLocality);
		return editor.commit();
	}

	public String getSubLocality() {
		String subLocality = mSharedPref.getString(PREFERENCE_KEY_SUBLOCALITY,"");
		return subLocality;
	}

	public boolean setLocality(String locality) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_LOCALITY,locality);
		return editor.commit();
	}

	public String getLocality() {
		String locality = mSharedPref.getString(PREFERENCE_KEY_LOCALITY,"");
		return locality;
	}

	public boolean setAdministrativeArea(String administrativeArea) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_ADMINISTRATIVEAREA,administrativeArea);
		return editor.commit();
	}

	public String getAdministrativeArea() {
		String administrativeArea = mSharedPref.getString(PREFERENCE_KEY_ADMINISTRATIVEAREA,"");
		return administrativeArea;
	}

	public boolean setCountry(String country) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_COUNTRY,country);
		return editor.commit();
	}

	public String getCountry() {
		String country = mSharedPref.getString(PREFERENCE_KEY_COUNTRY,"");
		return country;
	}

	public boolean setPostalCode(String postalCode) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_POSTALCODE,postalCode);
		return editor.commit();
	}

	public String getPostalCode() {
		String postalCode= mSharedPref.getString(PREFERENCE_KEY_POSTALCODE,"");
		return postalCode;
	}

	public boolean setFormattedAddress(String formattedAddress) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_FORMATTEDADDRESS,formattedAddress);
		return editor.commit();
	}

	public String getFormattedAddress() {
		String formattedAddress = mSharedPref.getString(PREFERENCE_KEY_FORMATTEDADDRESS,"");
		return formattedAddress;
	}

	/**
	 * Stored as a real boolean. getGPSEanble returns false until it is first set.
	 */
	public boolean setGPSEanble(boolean gpsEanble) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(PREFERENCE_KEY_GPSEANBLE,gpsEanble);
		return editor.commit();
	}

	public boolean getGPSEanble() {
		boolean gpsEanble = mSharedPref.getBoolean(PREFERENCE_KEY_GPSEANBLE,false);
		return gpsEanble;
	}

	public boolean setLatitude(String latitude) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_LATITUDE,latitude);
		return editor.commit();
	}

	public String getLatitude() {
		// Coordinates are kept as strings, and absent ones read as "0". A parser then gets 0.0,
		// which cannot be told apart from a stored zero.
		String latitude = mSharedPref.getString(PREFERENCE_KEY_LATITUDE,"0");
		return latitude;
	}

	public boolean setLongitude(String longitude) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_LONGITUDE,longitude);
		return editor.commit();
	}

	public String getLongitude() {
		String longitude = mSharedPref.getString(PREFERENCE_KEY_LONGITUDE,"0");

		return longitude;
	}

	public boolean setInCompany(String inCompany) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_INCOMPANY,inCompany);
		return editor.commit();
	}

	public String getInCompany() {
		// Defaults to the string "0" when nothing is stored, not to an empty string.
		String inCompany = mSharedPref.getString(PREFERENCE_KEY_INCOMPANY,"0");
		return inCompany;
	}

	public boolean setSenderCompanyCode(String companyCode) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_SENDERCOMPANYCODE,companyCode);
		return editor.commit();
	}

	public String getSenderCompanyCode() {
		// The sender company code falls back to "QCI" when none has been saved, so this getter
		// never returns an empty default.
		String companyCode = mSharedPref.getString(PREFERENCE_KEY_SENDERCOMPANYCODE,"QCI");
		return companyCode;
	}

	/**
	 * ホーム情報を設定
	 */
	public boolean setHome(int home) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putInt(PREFERENCE_KEY_HOME, home);
		return editor.commit();
	}

	/**
	 * ホーム情報を取得
	 */
	public int getHome() {
		// Returns 0 when no home value has been stored. Reading this key as a String would throw.
		return mSharedPref.getInt(PREFERENCE_KEY_HOME, 0);
	}

	public boolean setBeforeCreateDate(String CreateDate) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_BEFORECREATEDATE,CreateDate);
		return editor.commit();
	}

	public String getBeforeCreateDate() {
		// The before-create date reads as an empty string when unset.
		String CreateDate = mSharedPref.getString(PREFERENCE_KEY_BEFORECREATEDATE,"");
		return CreateDate;
	}

	public boolean setAfterCreateDate(String CreateDate) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_AFTERCREATEDATE,CreateDate);
		return editor.commit();
	}

	public String getAfterCreateDate() {
		// Unlike the before-create date, an unset after-create date reads as null. Callers must
		// null-check it before use.
		String CreateDate = mSharedPref.getString(PREFERENCE_KEY_AFTERCREATEDATE, null);
		return CreateDate;
	}

	public boolean setAfterQueryDate_ModifyDelete(String QueryDate) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_AFTERQUERYDATE_MODIFYDELETE,QueryDate);
		return editor.commit();
	}

	public String getAfterQueryDate_ModifyDelete() {
		// Also returns null when unset, so null here means no modify/delete query date has been
		// recorded yet.
		String QueryDate = mSharedPref.getString(PREFERENCE_KEY_AFTERQUERYDATE_MODIFYDELETE, null);
		return QueryDate;
	}

	public boolean setSaaSAvailable(boolean saas) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(PREFERENCE_KEY_SAAS,saas);
		return editor.commit();
	}

	public boolean getSaaSAvailable() {
		// Both availability flags read false on a fresh file until the matching setter stores
		// true.
		boolean saas = mSharedPref.getBoolean(PREFERENCE_KEY_SAAS,false);
		return saas;
	}

	public boolean setOfficeCloudAvailable(boolean OfficeCloud) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(PREFERENCE_KEY_OFFICECLOUD,OfficeCloud);
		return editor.commit();
	}

	public boolean getOfficeCloudAvailable() {
		boolean OfficeCloud = mSharedPref.getBoolean(PREFERENCE_KEY_OFFICECLOUD,false);
		return OfficeCloud;
	}

	public boolean setSaaSCompareDate(String SaaSCompareDate) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_SAASCOMPAREDATE,SaaSCompareDate);
		return editor.commit();
	}

	public String getSaaSCompareDate() {
		// The compare dates default to an empty string. Any date parsing by callers has to handle
		// "" first.
		String SaaSCompareDate = mSharedPref.getString(PREFERENCE_KEY_SAASCOMPAREDATE,"");
		return SaaSCompareDate;
	}

	public boolean setOfficeCloudCompareDate(String OfficeCloudCompareDate) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_OFFICECLOUDCOMPAREDATE,OfficeCloudCompareDate);
		return editor.commit();
	}

	public String getOfficeCloudCompareDate() {
		String OfficeCloudCompareDate = mSharedPref.getString(PREFERENCE_KEY_OFFICECLOUDCOMPAREDATE,"");
		return OfficeCloudCompareDate;
	}
	// チャットの最終メッセージ時刻の保持
	public boolean setLatestChatMessageDate(String latestmessagedate) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_LATESTMESSAGEDATE,latestmessagedate);
		return editor.commit();
	}

	public String getLatestChatMessageDate() {
		// Returns an empty string until a latest chat message time has been stored.
		String DateTime = mSharedPref.getString(PREFERENCE_KEY_LATESTMESSAGEDATE,"");
		return DateTime;
	}
	//小会社リストデータダウンロード要否
	public boolean setSamllcompanyDownloadStatus(boolean dl_status) {
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(PREFERENCE_KEY_SAMLLCOMPANY_DL,dl_status);
		return editor.commit();
	}

	public boolean isSamllcompanyDownloadOK() {
		// Reads false until setSamllcompanyDownloadStatus(true) is committed, so a fresh user file
		// starts with the download not marked as done.
		boolean dl_status = mSharedPref.getBoolean(PREFERENCE_KEY_SAMLLCOMPANY_DL,false);
		return dl_status;
	}

	public boolean setUseBiometricLogin(String usebiometriclogin){
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_USE_BIOMETRIC_LOGIN,usebiometriclogin);
		return editor.commit();
	}

	public String getUseBiometricLogin() {
		// Returns an empty string when nothing is stored. That value is distinct from any string a
		// caller saves to mean on or off.
		String usebiometriclogin = mSharedPref.getString(PREFERENCE_KEY_USE_BIOMETRIC_LOGIN,"");
		return usebiometriclogin;
	}
}
