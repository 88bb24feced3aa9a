/*
 * Configures the app's REST client and tears down local session data on logout. Each constructor
 * passes the API base URL from app preferences to the parent class, then adds fixed headers, the
 * API key and a bearer token obtained through UserTokenHelper. performLogout drops and recreates
 * the local SQLite tables, clears the route data stored for the current company, hands off to
 * LoginMainActivity and finishes the activity stack. The two-argument form then overwrites the
 * login state with its flag.
 */
package com.taltario.camp.qpay.restapi;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.syriza.cmp.library.CommonUtilities;
import com.syriza.cmp.library.UserTokenHelper;
import com.taltario.camp.qpay.LoginMainActivity;
import com.taltario.camp.qpay.library.AppSharedPreference;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.myDB.MyDBHelper;
import com.taltario.camp.qpay.myDB.TransactionLogs;

public class RESTAPI extends com.syriza.cmp.restapi.RESTAPI {
    public static final String SERVICE_URL_MYCAR = "https://service.example/MyCar-MyCarAPI/api/";
    private static final String API_KEY_MYCAR = "YOUR_API_KEY";

    public RESTAPI(Context context, String path) {
        // The short form always passes true for noRefreshToken.
        this(context, path, true);
    }

    public RESTAPI(Context context, String path, boolean noRefreshToken) {
        // getApiUrl and getApiKey are static because Java allows no instance method calls before
        // the super constructor runs; both read AppSharedPreference anew on every construction.
        super(context, getApiUrl(context), path, noRefreshToken);
        super.addHeader("x-api-key", getApiKey(context));
        super.addHeader("Accept-Language", CommonUtilities.getLanguageLikeBrowser());
        super.addHeader("Content-Type", "application/json");
        super.addHeader("X-API-Authorize", "QPayKey");
        super.addHeader("X-Client-Identifier", "QPayApp");
        super.addHeader("Offset", "00800");

        AppSharedSystemPreference sharedSystemPreference = new AppSharedSystemPreference(context);
        String getUserToken = sharedSystemPreference.getUserToken();
        String getUserTokenShare = UserTokenHelper.getUserToken(context, "QPAY");
        // The header uses the token from UserTokenHelper under "QPAY"; the token read from
        // AppSharedSystemPreference above is only checked for presence in the log.
        addHeader("Authorization", "Bearer " + getUserTokenShare);
        // Only whether a token is present is logged, never the token itself
        Log.e("getUserToken", getUserToken != null ? "<set>" : "<null>");
        Log.e("getUserToken-Share", getUserTokenShare != null ? "<set>" : "<null>");
    }

    public static String getApiUrl(Context context) {
        return new AppSharedPreference(context).getApiUrl();
    }

    public static String getApiKey(Context context) {
        return new AppSharedPreference(context).getApiKey();
    }

    public void performLogout(Context context, boolean noRefreshToken) {
        // The full reset runs first and sets the login state to false, so the later setLoginState
        // call is what leaves it equal to noRefreshToken.
        performLogout(context);

        AppSharedSystemPreference sharedSystemPreference = new AppSharedSystemPreference(context.getApplicationContext());
        String companyID = sharedSystemPreference.getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), companyID);
        routeData.setLoginState(noRefreshToken);
    }

    public void performLogout(Context context) {
        AppSharedSystemPreference sharedSystemPreference = new AppSharedSystemPreference(context.getApplicationContext());
        String companyID = sharedSystemPreference.getCompanyID();
        AppSharedRouteData routeData = new AppSharedRouteData(context.getApplicationContext(), companyID);

        // Each table is dropped before it is recreated, which is why DepositHistorys and Notices
        // can use plain CREATE TABLE without IF NOT EXISTS; all stored deposits, notices,
        // announcements and transaction logs are lost.
        SQLiteDatabase db = MyDBHelper.getDatabase(context);
        db.execSQL("DROP TABLE IF EXISTS " + "DepositHistorys");
        db.execSQL("DROP TABLE IF EXISTS " + "Notices");
        db.execSQL("DROP TABLE IF EXISTS " + "Announcements");
        db.execSQL("DROP TABLE IF EXISTS " + TransactionLogs.TABLE_NAME);

        db.execSQL(
                "CREATE TABLE " + "DepositHistorys" + " (" +
                        "orderNO TEXT PRIMARY KEY, " +
                        "bankAccountID TEXT NOT NULL, " +
                        "bankName TEXT NOT NULL, " +

                        "amount INTEGER, " +
                        "expireDate TEXT NOT NULL, " +

                        "depositStatus TEXT NOT NULL, " +
                        "depositStatusString TEXT NOT NULL, " +
                        "promptString TEXT NOT NULL, " +

                        "systemID TEXT, " +
                        "paymentNO TEXT, " +
                        "paymentDate TEXT, " +
                        "depositRuleDescription TEXT " +

                        ")");

        db.execSQL(
                "CREATE TABLE " + "Notices" + " (" +
                        "messageTitle TEXT NOT NULL, " +
                        "messageContent TEXT NOT NULL, " +

                        "appParameter TEXT, " +
                        "createDate TEXT " +
                        ")");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + "Announcements" + " (" +
                        "articleId INTEGER PRIMARY KEY, " +
                        "sharingType INTEGER, " +
                        "imageFiles TEXT, " +
                        "imageFilesString TEXT, " +
                        "communityName TEXT, " +
                        "content TEXT, " +
                        "createUserName TEXT, " +
                        "createUserPhoto TEXT, " +
                        "createDate TEXT, " +
                        "createUserId TEXT, " +
                        "replyDateTime TEXT, " +
                        "modifyOrDeletePost TEXT, " +
                        "communityId TEXT " +
                        ")");
        // Reuses TransactionLogs.CREATE_TABLE so the recreated schema keeps the column order that
        // getRecord depends on.
        db.execSQL(TransactionLogs.CREATE_TABLE);
        //Reset Shared Manually
        routeData.setLoginState(false);
        // Empty strings clear the dates and token saved in route data for this company, and
        // showButton goes back to true.
        routeData.setAfterCreateDate("");
        routeData.setBeforeReplyDate("");

        routeData.setLastNoticeCreateDate("");
        routeData.setDepositExpireDate("");
        routeData.setPaymentDate("");
        routeData.setJWTDate("");
        routeData.setShowButton(true);
        routeData.setAuthToken("");

        // The cast after this call requires context to be an Activity; any other Context throws
        // ClassCastException, after LoginMainActivity.performLogout has already run.
        LoginMainActivity.performLogout(context, LoginMainActivity.class);
        ((Activity) context).finishAffinity();
    }
}
