/*
 * Keeps app settings and the signed-in user's details in one preferences store, through typed
 * getters and setters over fixed keys. The constructor chooses the store. It first tries an
 * EncryptedSharedPreferences file protected by an AES256-GCM master key. If that cannot be
 * created, it uses a plain preferences file, and there only the current-user value is passed
 * through AESHelper, using a key read from resources. Every setter commits synchronously and
 * returns the result of commit(). The current user and the user token are also cached in static
 * fields, so all instances in the process share those cached values.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.syriza.cmp.R;
import com.syriza.cmp.data.CompanyInformation;

import java.util.HashSet;
import java.util.Set;

public class AppSharedSystemPreference {
	// store shared preference
	protected SharedPreferences mSharedPref;
	/**
	 * Set only when the constructor falls back to the plain file. Every current-user read and
	 * write checks it for null to decide whether to run the value through AESHelper, so it doubles
	 * as the fallback-mode marker.
	 */
	private String encryptionKey = null;
	/**
	 * Static, so once the first instance in the process has cleared the legacy file, later
	 * instances skip the clear and only open the store.
	 */
	private static boolean sIsOldPreferenceDeleted = false;

	//User information
	private static final String PREFERENCE_KEY_CURRENT_USER = "current_user";
	/**
	 * Holds every account passed to setCurrentUser that deleteUser has not removed. Its entries
	 * are stored as given, without AESHelper, even in fallback mode.
	 */
	private static final String PREFERENCE_KEY_ALL_USER = "all_user";
	private static final String PREFERENCE_KEY_CURRENT_USER_PASSWORD_MODIFY_DATE = "current_user_pwd_modify_date";
	/**
	 * A value of null means the file has not been read yet. getCurrentUser fills it on first use,
	 * setCurrentUser overwrites it, and cleanCurrentUser sets it to "" rather than null, so later
	 * reads return "" without touching the file.
	 */
	private static  String CURRENT_USER = null;		//to store current user for performance

	/**
	 * Shared by all instances. setUserToken overwrites it, and getUserToken loads it from the file
	 * only while it is null.
	 */
	private static  String USER_TOKEN = null;		//to store user token for performance

	
	//user information
	private static final String PREFERENCE_KEY_SOLUTION_ID = "solutionid";
	private static final String PREFERENCE_KEY_DEVICETOKEN = "devicetoken";		//saved push token
	private static final String PREFERENCE_KEY_DEVICETOKEN_NEEDREGISTER = "devicetoken_need_reg";	//record whether the device token needs to be registered
	private static final String PREFERENCE_KEY_COMPANY_ID = "companyid";
	private static final String PREFERENCE_KEY_EMAIL_ID = "email";
	
	/**
	 * The login description, logo, company name, account and date keys are written together by
	 * setCompanyInformation and blanked together by clearCompanyInformation. The account key is
	 * also written on its own by setLoginAccount.
	 */
	private static final String PREFERENCE_KEY_LOGIN_SHORT_DESCRIPTION = "login_sd";
	private static final String PREFERENCE_KEY_LOGIN_LONG_DESCRIPTION = "login_ld";
	private static final String PREFERENCE_KEY_LOGIN_COMPANY_LOGO_PATH = "login_company_logo";
	private static final String PREFERENCE_KEY_LOGIN_COMPANY_NAME = "login_company_name";
	/**
	 * Each name has two getters: one defaults to "" and the FromPreference one defaults to null.
	 */
	private static final String PREFERENCE_KEY_CHINESE_NAME = "chinese_name";
	private static final String PREFERENCE_KEY_ENGLISH_NAME = "english_name";
	private static final String PREFERENCE_KEY_ADD_ACCOUNT = "add_account";
	private static final String PREFERENCE_KEY_LOGIN_ACCOUNT = "login_account";
	private static final String PREFERENCE_KEY_LOGIN_DATE = "login_date";
	
	//User token
	private static final String PREFERENCE_KEY_USER_TOKEN = "user_token";		//current user token
	private static final String PREFERENCE_KEY_USER_TOKEN_EXPIRE_DATE = "user_token_expire_date";		//current user token expire date
	
	//proxy
	private static final String PREFERENCE_KEY_PROXY_AUTH = "proxy_auth";			//need proxy authentication or not
	private static final String PREFERENCE_KEY_PROXY_ACCOUNT = "proxy_account";		//proxy account
	private static final String PREFERENCE_KEY_PROXY_PASSWORD = "proxy_password";	//proxy password
	
	private static final String PREFERENCE_KEY_USER_AGENT = "user_agent";
	
	private static final String PREFERENCE_KEY_NOTIFY_AFTER_LOGOUT = "notify_logout";	//able to receive notification after logout or not
	private static final String PREFERENCE_KEY_LOGOUT = "logout";		//record current logout state
	
	//Device UUID
	private static final String PREFERENCE_KEY_DEVICE_UID = "device_uid";
	
	/**
	 * Clears the legacy file first, then opens the store. The plain-file path runs whenever the
	 * encrypted store was not created, because mSharedPref is still null after the caught
	 * exception.
	 */
	public AppSharedSystemPreference(Context context)
	{
		// Every file name below is built from this value. For example, "com.syriza.cmp" gives
		// "com.syriza.cmp.preference.system.secure".
		String packageName = context.getPackageName();

		//the FreeCall app shares the preference of the main app
		if("com.syriza.cmp.freecall".equals(packageName))
		{
			// Mapping the FreeCall package onto the main one makes both build the same file names,
			// for example "com.syriza.cmp.preference.system.new".
			packageName = "com.syriza.cmp";
		}

		// Three names come from one base: the base itself is the legacy file that gets cleared,
		// ".secure" is the encrypted store and ".new" is the plain fallback.
		String PREFERENCE = packageName + ".preference.system";
		String PREFERENCE_SECURE = PREFERENCE + ".secure";
		String PREFERENCE_NEW = PREFERENCE + ".new";

		// commit() finishes before the flag is set, so the legacy file is already empty on disk
		// when the new store is opened below.
		if (!sIsOldPreferenceDeleted) {
			//Clear the old unencrypted preference
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();

			sIsOldPreferenceDeleted = true;
		}

		// Any exception from building the master key or the encrypted file is only printed.
		// mSharedPref then stays null, and the null check below switches to the plain file.
		try
		{
			//Using AndroidX security library for key/value encryption
			MasterKey masterKey = new MasterKey.Builder(context)
					.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
					.build();
			// Keys use AES256-SIV, which is deterministic, so the same key name always maps to the
			// same stored entry. Values use AES256-GCM.
			mSharedPref = EncryptedSharedPreferences.create(
					context,
					PREFERENCE_SECURE,
					masterKey,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// encryptionKey is assigned only in this branch, so it stays null whenever the encrypted
		// store was opened.
		if(mSharedPref == null) {
			//Using SharedPreferences and convert account to encrypted string
			mSharedPref = context.getSharedPreferences(PREFERENCE_NEW, Context.MODE_PRIVATE);
			encryptionKey = context.getString(R.string.kp);	//encryption key
		}
	}
	
	//Set current login user information
	public boolean setCurrentUser(String currentUser)
	{
		// The cache is updated before the comparison, so getCurrentUser returns currentUser from
		// now on even when this method returns false.
		CURRENT_USER = currentUser;	//set to current variable as cache
		String SavedCurrentUser = mSharedPref.getString(PREFERENCE_KEY_CURRENT_USER, "");		//get from shared preference

		String savedAccount = encryptionKey != null ?
				AESHelper.Decrypt_base64String(encryptionKey, SavedCurrentUser) :
				SavedCurrentUser;

		// When the saved account already equals currentUser, nothing is written and the method
		// returns false, so false here means the value was unchanged, not that a commit failed.
		// Example: with "alice" saved, setCurrentUser("alice") returns false;
		// setCurrentUser("bob") adds "bob" to the list, saves him as current and returns the
		// commit result.
		if(!savedAccount.equals(currentUser))	//if different
		{
			//add the new user to all user list
			Set<String> all_users = mSharedPref.getStringSet(PREFERENCE_KEY_ALL_USER, null);
			SharedPreferences.Editor editor = mSharedPref.edit();

			if(all_users == null)
			{
				Set<String> s = new HashSet<String>();
				s.add(currentUser);
				editor.putStringSet(PREFERENCE_KEY_ALL_USER, s);
			}
			else
			{
				// A user already in the list is not added again; only the current-user entry is
				// rewritten.
				if(!all_users.contains(currentUser))
				{
					Set<String> s = new HashSet<String>(all_users);	//make a copy because the set from shared preference cannot be changed
					s.add(currentUser);
					editor.putStringSet(PREFERENCE_KEY_ALL_USER, s);
				}
			}

			// In fallback mode only this value is encrypted; the entry added to the all-users set
			// above stays as given.
			String account = encryptionKey != null ?
					AESHelper.Encrypt_base64String(encryptionKey, currentUser) :
					currentUser;
			editor.putString(PREFERENCE_KEY_CURRENT_USER, account);

			return editor.commit();
		}
		return false;
	}

	/**
	 * Reads and decrypts the file only while the static cache is null. After that it returns the
	 * cached value, which setCurrentUser and cleanCurrentUser keep in step.
	 */
	public String getCurrentUser()
	{
		if(CURRENT_USER == null)
		{
			String SavedCurrentUser = mSharedPref.getString(PREFERENCE_KEY_CURRENT_USER, "");
			CURRENT_USER = encryptionKey != null ?
					AESHelper.Decrypt_base64String(encryptionKey, SavedCurrentUser) :
					SavedCurrentUser;
		}

		return CURRENT_USER;
	}

	/**
	 * Unlike getCurrentUser, this reads and decrypts the stored value on every call and leaves the
	 * static cache untouched.
	 */
	public String getCurrentUserFromPreference()
	{
		String SavedCurrentUser = mSharedPref.getString(PREFERENCE_KEY_CURRENT_USER, "");

		return encryptionKey != null ?
				AESHelper.Decrypt_base64String(encryptionKey, SavedCurrentUser) :
				SavedCurrentUser;
	}
	
	/**
	 * Returns null when no user was ever added. The set comes straight from SharedPreferences, and
	 * the other methods here copy it before changing it.
	 */
	public Set<String> getAllUser()
	{
		return mSharedPref.getStringSet(PREFERENCE_KEY_ALL_USER, null);
	}
	
	/**
	 * Returns false without writing when there is no list or the list is empty. Otherwise it saves
	 * the list minus any names in usersToDelete, ignoring names that are not present, and returns
	 * the commit result even if nothing was removed. Example: list {a, b}, delete {b, c} saves
	 * {a}.
	 */
	public boolean deleteUser(Set<String> usersToDelete)
	{
		Set<String> all_users = mSharedPref.getStringSet(PREFERENCE_KEY_ALL_USER, null);

		if(all_users != null && all_users.size() > 0)
		{

			Set<String> s = new HashSet<String>(all_users);		//make a copy
			
			for(String u : usersToDelete)
			{
				if(s.contains(u))
				{
					s.remove(u);	//remove from set
				}
			}
			
			// re-save to shared preference
			SharedPreferences.Editor editor = mSharedPref.edit();
			editor.putStringSet(PREFERENCE_KEY_ALL_USER, s);
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * Writes "" instead of removing the key and sets the cache to "", so getCurrentUser returns ""
	 * without reading the file. The user stays in the all-users list.
	 */
	public boolean cleanCurrentUser()
	{
		CURRENT_USER = "";
		
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_CURRENT_USER, "");
		return editor.commit();
	}
	
	public boolean setCurrentUserPasswordModifyDate(long modifyDate)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putLong(PREFERENCE_KEY_CURRENT_USER_PASSWORD_MODIFY_DATE, modifyDate);
		return editor.commit();
	}
	
	/**
	 * Returns 0 when no date was ever saved.
	 */
	public long getCurrentUserPasswordModifyDate()
	{
		return mSharedPref.getLong(PREFERENCE_KEY_CURRENT_USER_PASSWORD_MODIFY_DATE, 0);
	}
	
	public boolean setSolutionID(String solutionID)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_SOLUTION_ID, solutionID);
		return editor.commit(); 
	} 
	
	public String getSolutionID()
	{
		return mSharedPref.getString(PREFERENCE_KEY_SOLUTION_ID, "");
	}
	
	public String getDeviceToken()
	{
		return mSharedPref.getString(PREFERENCE_KEY_DEVICETOKEN, "");
	}
	public boolean setDeviceToken(String token)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_DEVICETOKEN, token);
		return editor.commit(); 
	}
	
	/**
	 * Writes "" instead of removing the key, so getDeviceToken returns "" whether the token was
	 * cleared or never set.
	 */
	public boolean cleanDeviceToken()
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_DEVICETOKEN, "");
		return editor.commit(); 
	}
	
	public boolean isDeviceTokenNeedRegister()
	{
		return mSharedPref.getBoolean(PREFERENCE_KEY_DEVICETOKEN_NEEDREGISTER, false);
	}
	
	public boolean setDeviceTokenNeedRegister(boolean isNeedRegister)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(PREFERENCE_KEY_DEVICETOKEN_NEEDREGISTER, isNeedRegister);
		return editor.commit(); 
	}
	
	public boolean setCompanyID(String ID)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_COMPANY_ID, ID);
		return editor.commit(); 
	}
	
	public String getCompanyID()
	{
		return mSharedPref.getString(PREFERENCE_KEY_COMPANY_ID, "");
	}
	
	/**
	 * Reads the same key with the same default as getCompanyID. The company ID has no cache, so
	 * both calls return the same value.
	 */
	public String getCompanyIDFromPreference()
	{
		return mSharedPref.getString(PREFERENCE_KEY_COMPANY_ID, "");
	}
	
	public boolean setEmail(String email)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_EMAIL_ID, email);
		return editor.commit();
	}
	
	public String getEmail()
	{
		return mSharedPref.getString(PREFERENCE_KEY_EMAIL_ID, "");
	}
	
	/**
	 * Returns null when all four display fields (short description, long description, logo path
	 * and name) are empty, even if a login account or date is stored. Example: only the login
	 * account is saved, so the result is null. If only the name "X" is saved, the result is an
	 * object holding "X", "" for the other strings and 0 for the date.
	 */
	public CompanyInformation getCompanyInformation()
	{
		String shortDescription = mSharedPref.getString(PREFERENCE_KEY_LOGIN_SHORT_DESCRIPTION, "");
		String longDescription = mSharedPref.getString(PREFERENCE_KEY_LOGIN_LONG_DESCRIPTION, "");
		String companyLogoPath = mSharedPref.getString(PREFERENCE_KEY_LOGIN_COMPANY_LOGO_PATH, "");
		String companyName = mSharedPref.getString(PREFERENCE_KEY_LOGIN_COMPANY_NAME, "");
		String loginAccount = mSharedPref.getString(PREFERENCE_KEY_LOGIN_ACCOUNT, "");
		long loginDate = mSharedPref.getLong(PREFERENCE_KEY_LOGIN_DATE, 0);
		if(shortDescription.length() > 0 || longDescription.length() > 0 || companyLogoPath.length() > 0 || companyName.length() > 0)
		{
			CompanyInformation companyInformation = new CompanyInformation(shortDescription, longDescription, companyLogoPath, companyName, loginAccount, loginDate);
			return companyInformation;
		}
		return null;
	}
	
	/**
	 * Writes all six fields in one commit. companyInformation must not be null, since its getters
	 * are called directly.
	 */
	public boolean setCompanyInformation(CompanyInformation companyInformation)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_SHORT_DESCRIPTION, companyInformation.getLoginShortDescription());
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_LONG_DESCRIPTION, companyInformation.getLoginLongDescription());
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_COMPANY_LOGO_PATH, companyInformation.getCompanyLogoPath());
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_COMPANY_NAME, companyInformation.getCompanyName());
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_ACCOUNT, companyInformation.getLoginAccount());
		editor.putLong(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_DATE, companyInformation.getLoginDate());
		return editor.commit();
	}
	
	/**
	 * Writes empty strings and 0 instead of removing the keys, which is enough for
	 * getCompanyInformation to return null afterwards.
	 */
	public boolean clearCompanyInformation()
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_SHORT_DESCRIPTION, "");
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_LONG_DESCRIPTION, "");
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_COMPANY_LOGO_PATH, "");
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_COMPANY_NAME, "");
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_ACCOUNT, "");
		editor.putLong(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_DATE, 0);
		return editor.commit();
	}
	
	/**
	 * Uses the same key as the login account inside the company information, so this overwrites
	 * the value setCompanyInformation stored.
	 */
	public boolean setLoginAccount(String loginAccount)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_LOGIN_ACCOUNT, loginAccount);
		return editor.commit();
	}
	
	public String getLoginAccount()
	{
		return mSharedPref.getString(PREFERENCE_KEY_LOGIN_ACCOUNT, "");
	}
	
	public boolean setChineseName(String name)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_CHINESE_NAME, name);
		return editor.commit();
	}
	
	public String getChineseName()
	{
		return mSharedPref.getString(PREFERENCE_KEY_CHINESE_NAME, "");
	}
	
	/**
	 * Same key as getChineseName but defaults to null, so a caller can tell a name that was never
	 * saved from one saved as "".
	 */
	public String getChineseNameFromPreference()
	{
		return mSharedPref.getString(PREFERENCE_KEY_CHINESE_NAME, null);
	}
	
	public boolean setEnglishName(String name)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_ENGLISH_NAME, name);
		return editor.commit();
	}
	
	public String getEnglishName()
	{
		return mSharedPref.getString(PREFERENCE_KEY_ENGLISH_NAME, "");
	}
	
	/**
	 * Same key as getEnglishName but defaults to null instead of "".
	 */
	public String getEnglishNameFromPreference()
	{
		return mSharedPref.getString(PREFERENCE_KEY_ENGLISH_NAME, null);
	}
	
	/*record whether the given user is an additional account
	 * */
	public boolean setIsAddAccount(boolean isAdd)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(AppSharedSystemPreference.PREFERENCE_KEY_ADD_ACCOUNT, isAdd);
		return editor.commit();
	}
	
	public boolean getIsAddAccount()
	{
		return mSharedPref.getBoolean(PREFERENCE_KEY_ADD_ACCOUNT, false);
	}


	/**
	 * Set current user token and keep it as cache.
	 * @return true / false whether set success
	 */
	public boolean setUserToken(String token)
	{
		// The cache is set before the commit, so it holds the new token even if the commit returns
		// false.
		USER_TOKEN = token; //set to current variable as cache

		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_USER_TOKEN, token);

		return editor.commit();
	}

	/**
	 * Get current user token, default "".
	 * @return user token
	 */
	public String getUserToken()
	{
		// Once loaded, even an empty result is cached, so later calls skip the file until
		// setUserToken changes the cache.
		if(USER_TOKEN == null)
		{
			USER_TOKEN = mSharedPref.getString(PREFERENCE_KEY_USER_TOKEN, "");
		}

		return USER_TOKEN;
	}

	/**
	 * Set current user's token expired time
	 * @return true / false whether set success
	 */
	public boolean setUserTokenExpireDate(long modifyDate)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putLong(PREFERENCE_KEY_USER_TOKEN_EXPIRE_DATE, modifyDate);

		return editor.commit();
	}

	/**
	 * Get current user token expire date
	 * @return Returns the expired date, default 0
	 */
	public long getUserTokenExpireDate()
	{
		return mSharedPref.getLong(PREFERENCE_KEY_USER_TOKEN_EXPIRE_DATE, 0);
	}

	/**
	 * Writes the flag, account and password in a single commit, so all three are saved together or
	 * the call returns false.
	 */
	public boolean setProxyAuth(boolean proxyAuthEnabled, String proxyAccount, String proxyPassword)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(AppSharedSystemPreference.PREFERENCE_KEY_PROXY_AUTH, proxyAuthEnabled);
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_PROXY_ACCOUNT, proxyAccount);
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_PROXY_PASSWORD, proxyPassword);
		return editor.commit();
	}
	
	public boolean setProxyAuthEnabled(boolean enabled)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(AppSharedSystemPreference.PREFERENCE_KEY_PROXY_AUTH, enabled);
		return editor.commit();
	}
	
	public boolean setProxyAccount(String account)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_PROXY_ACCOUNT, account);
		return editor.commit();
	}
	
	public boolean setProxyPassword(String password)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_PROXY_PASSWORD, password);
		return editor.commit();
	}
	
	public boolean getProxyAuthEnabled()
	{
		return mSharedPref.getBoolean(PREFERENCE_KEY_PROXY_AUTH, false);
	}
	
	public String getProxyAccount()
	{
		return mSharedPref.getString(PREFERENCE_KEY_PROXY_ACCOUNT, "");
	}
	
	public String getProxyPassword()
	{
		return mSharedPref.getString(PREFERENCE_KEY_PROXY_PASSWORD, "");
	}
	
	/**
	 * Set the user agent
	 * @param userAgent user agent
	 * @return true / false whether set success
	 */
	public boolean setUserAgent(String userAgent)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(AppSharedSystemPreference.PREFERENCE_KEY_USER_AGENT, userAgent);
		return editor.commit();
	}

	public String getUserAgent()
	{
		return mSharedPref.getString(PREFERENCE_KEY_USER_AGENT, "");
	}


	public boolean setReceiveNotificationAfterLogout(boolean receive)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(PREFERENCE_KEY_NOTIFY_AFTER_LOGOUT, receive);
		return editor.commit();
	}
	
	public boolean getReceiveNotificationAfterLogout()
	{
		return mSharedPref.getBoolean(PREFERENCE_KEY_NOTIFY_AFTER_LOGOUT, false);
	}


	public boolean setLogout(boolean logouted)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putBoolean(PREFERENCE_KEY_LOGOUT, logouted);
		return editor.commit();
	}
	
	public boolean getLogout()
	{
		return mSharedPref.getBoolean(PREFERENCE_KEY_LOGOUT, false);
	}

	public boolean setDeviceUId(String uid)
	{
		SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putString(PREFERENCE_KEY_DEVICE_UID, uid);
		return editor.commit();
	}

	public String getDeviceUId()
	{
		return mSharedPref.getString(PREFERENCE_KEY_DEVICE_UID, "");
	}

}
