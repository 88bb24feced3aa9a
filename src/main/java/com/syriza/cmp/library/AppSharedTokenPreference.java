/*
 * Stores one token per user ID in its own preferences file, under a key made of a fixed prefix
 * plus the ID. Tokens are also cached in a static Hashtable shared by every instance. The
 * constructor tries to open the file as EncryptedSharedPreferences and falls back to a plain file
 * of the same name. setUserToken updates the cache and then the file. getUserToken answers from
 * the cache and reads the file only for a missing or empty entry.
 */
package com.syriza.cmp.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Dictionary;
import java.util.Hashtable;

public class AppSharedTokenPreference {
    /**
     * The same name is used for both the encrypted store and the plain fallback.
     */
    private static final String PREFERENCE_FILE = "com.syriza.cmp.preference.token";

    private SharedPreferences mSharedPref;
    private static final String PREFERENCE_KEY_USER_TOKEN_PREFIX = "user_token_";       //user token key prefix
    /**
     * Hashtable rejects null keys and values, so a null user ID or null token passed to either
     * method throws.
     */
    private static Dictionary<String,String> sTokens = null;     //cache of user tokens for performance

    public AppSharedTokenPreference (Context context) {
        if(sTokens == null) {
            sTokens = new Hashtable<>();
        }

        try
        {
            //Using AndroidX security library for key/value encryption
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            mSharedPref = EncryptedSharedPreferences.create(
                    context,
                    PREFERENCE_FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when creating the encrypted store threw and mSharedPref was left null.
        if(mSharedPref == null) {
            //Using SharedPreferences
            mSharedPref = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
        }
    }

    public boolean setUserToken(String userid, String token)
    {
        sTokens.put(userid, token); //set to current variable as cache

        SharedPreferences.Editor editor = mSharedPref.edit();
        // Example: setUserToken("u1", "t") stores "t" under the key "user_token_u1".
        editor.putString(PREFERENCE_KEY_USER_TOKEN_PREFIX + userid, token);

        return editor.commit();
    }

    public String getUserToken(String userId)
    {
        String token = sTokens.get(userId);

        // An empty cached token is treated like a miss, so an empty entry is looked up in the file
        // again on every call. The file value, or "" if none, is then cached.
        if(TextUtils.isEmpty(token))
        {
            token = mSharedPref.getString(PREFERENCE_KEY_USER_TOKEN_PREFIX + userId, "");
            sTokens.put(userId, token);
        }

        return token;
    }
}
