/*
 * Exercises the library's helpers under Robolectric the way a calling app uses them, with `Host`
 * supplying the test server, content providers and app flow. `setUp` takes the core API base URL
 * from the server's settings and builds a plain started `Activity` that most helpers get as their
 * context and that records the activities they start. Each test drives one area: answering sibling
 * apps' company broadcast after activation, routing calls to installed apps or to store offers,
 * caching downloaded user pictures, uploading and downloading files with progress, and JSON
 * envelopes with one database per signed-in user. Asynchronous results land in an
 * `AtomicReference` or list that the test waits on through `Host.waitUntil` before asserting.
 * `query`, `install` and `clickStoreOffer` are shared steps.
 */
package com.taltario.camp.qpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syriza.cmp.ShareFileProvider;
import com.syriza.cmp.data.RESTHeader;
import com.syriza.cmp.data.UserPicture;
import com.syriza.cmp.database.DataBaseAccess;
import com.syriza.cmp.database.DataBaseHelper;
import com.syriza.cmp.freecall.FreeCallHelper;
import com.syriza.cmp.library.AppSharedSystemPreference;
import com.syriza.cmp.library.CallHelper;
import com.syriza.cmp.library.ConstantUtilities;
import com.syriza.cmp.library.DownloadFileTask2;
import com.syriza.cmp.library.DownloadImageToFileTask;
import com.syriza.cmp.library.SkypeHelper;
import com.syriza.cmp.library.UploadFileTask2;
import com.syriza.cmp.library.UserTokenHelper;
import com.syriza.cmp.login.ActivateActivity;
import com.syriza.cmp.restapi.CmpJsonRESTAPI;
import com.syriza.cmp.restapi.home.API_DownloadUpgradeFile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The library's helpers as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {
    /**
     * Action of the ordered broadcast through which sibling apps ask for the activated company;
     * `query` sends it.
     */
    private static final String QUERY = "com.syriza.cmp.action.QUERY_COMPANY_INFORMATION";
    private Application app;
    /**
     * Resumed activity used as the helpers' context; `shadowOf(screen)` yields the intents they
     * start from it.
     */
    private Activity screen;
    /**
     * Base URL of the core API; tests append paths such as "CompanyLogo/TALTARIO.png" to build the
     * URLs they expect.
     */
    private String url1;

    @Before
    public void setUp() throws Exception {
        // Read from the test server's settings so that expected URLs match what that server hands
        // out.
        url1 = Host.server().settings.get("cmplibrary_api_url_1_core");
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        // `setup()` takes the activity to resumed, so helpers can show dialogs and start
        // activities from it.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void siblingAppsGetTheActivatedCompany() {
        // The start flow is walked as a user would: the splash runs a second and its result goes
        // back to the launcher, back on the login screen leads to activation, and the account code
        // is entered there.
        LoginMainActivity launcher = Host.launch();
        Activity splash = Host.next(launcher);
        Host.idleFor(1000);
        Host.returnResult(launcher, splash);
        Activity login = Host.next(launcher);
        login.findViewById(R.id.back).performClick();
        Host.returnResult(launcher, login);
        ActivateActivity activate = (ActivateActivity) Host.next(launcher);
        ((EditText) activate.findViewById(R.id.account)).setText("TALTARIO");
        activate.findViewById(R.id.activate).performClick();
        // The company is only stored once activation finishes, so the broadcast must wait for
        // that.
        Host.waitUntil(activate::isFinishing);

        // A sibling CAMP app (holding the permission the receiver asks of senders) asks; the
        // receiver answers with the stored company.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        // Registers the app's manifest receivers for the query action so the ordered broadcast
        // reaches them.
        Host.registerManifestReceivers(QUERY);
        // No login account and no earlier answer, so the receiver fills every field; the logo path
        // is url1 + "CompanyLogo/" + account code + ".png".
        Bundle answer = query(null, null);
        assertEquals("Taltario Trading Co.", answer.getString("CompanyName"));
        assertEquals(url1 + "CompanyLogo/TALTARIO.png", answer.getString("CompanyLogoPath"));

        // A sibling that logged in later keeps its own, newer information.
        Bundle newer = new Bundle();
        newer.putString("CompanyName", "Syriza Group");
        // `Long.MAX_VALUE` is later than any login date the receiver could hold, so it leaves the
        // earlier answer's name in place.
        newer.putLong("LoginDate", Long.MAX_VALUE);
        assertEquals("Syriza Group", query("carol", newer).getString("CompanyName"));
    }

    @Test
    public void callsGoToTheOtherAppsOrToTheStore() {
        // Robolectric now throws on `startActivity` for intents no installed activity resolves, so
        // each start below depends on an `install`.
        shadowOf(app).checkActivities(true);
        // A store app handling VIEW on market: URIs, so confirming a store offer has somewhere to
        // go.
        install("com.android.vending", "com.android.vending.AssetBrowserActivity", "market", Intent.ACTION_VIEW);

        // Free call and Skype are missing: each offers its store page.
        assertFalse(FreeCallHelper.isFreeCallInstalled(screen));
        // With the app absent `startCall` returns false and shows an offer dialog instead of
        // starting anything.
        assertFalse(FreeCallHelper.startCall(screen, "U1001", "TALTARIO", "王愛麗", "Alice Wang", "1002", "U1002", "TALTARIO", "陳柏文", "Bob Chen", "1"));
        clickStoreOffer(screen.getString(com.syriza.cmp.R.string.ok));
        assertEquals("market://details?id=com.syriza.cmp.freecall", shadowOf(app).getNextStartedActivity().getDataString());
        new SkypeHelper(screen).call("bob.chen");
        // This offer's positive button carries the platform's yes label, where the free call offer
        // uses the library's ok string.
        clickStoreOffer(screen.getString(android.R.string.yes));
        assertEquals("market://details?id=com.skype.raider", shadowOf(app).getNextStartedActivity().getDataString());

        // Once installed, the calls go to them.
        ComponentName freeCall = install("com.syriza.cmp.freecall", "org.linphone.LinphoneLauncherActivity", "sip", Intent.ACTION_CALL);
        install("com.skype.raider", "com.skype.raider.Main", "skype", Intent.ACTION_VIEW);
        // Now resolvable: the call goes to the launcher component with data "sip:" + extension,
        // and caller and receiver IDs as extras.
        assertTrue(FreeCallHelper.startCall(screen, "U1001", "TALTARIO", "王愛麗", "Alice Wang", "1002", "U1002", "TALTARIO", "陳柏文", "Bob Chen", "1"));
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(freeCall, call.getComponent());
        assertEquals("sip:1002", call.getDataString());
        assertEquals("U1001", call.getStringExtra("CAMPUserId"));
        assertEquals("U1002", call.getStringExtra("receiverId"));
        // An address with "@" becomes "live:" plus the part before "@", so this gives
        // "skype:live:bob.chen?call=true".
        new SkypeHelper(screen).call("bob.chen@outlook.example");
        assertEquals("skype:live:bob.chen?call=true", shadowOf(screen).getNextStartedActivity().getDataString());
        FreeCallHelper.startFreeCallBaiduPushService(screen);
        // Index 0 is this test's first broadcast; the intent names its receiver class explicitly.
        assertEquals("com.syriza.cmp.freecall.StartBaiduPushServiceReceiver",
                shadowOf(app).getBroadcastIntents().get(0).getComponent().getClassName());
        // The free call app answers who is signed in there through its share provider.
        new AppSharedSystemPreference(app).setCurrentUser("U1001");
        // Registers the share provider under the free call app's authority, which
        // `isFreeCallTheSameUser` queries.
        Robolectric.setupContentProvider(ShareFileProvider.class, "com.syriza.cmp.freecall.fileprovider");
        // Stored "U1001" matches "u1001", so the comparison ignores case.
        assertTrue(FreeCallHelper.isFreeCallTheSameUser(screen, "u1001"));

        // Phone calls: a number is called, an emergency number only dialled.
        install("com.android.phone", "com.android.phone.Dialer", "tel", Intent.ACTION_CALL, Intent.ACTION_DIAL);
        CallHelper.startCall(screen, "0912345678");
        Intent phone = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, phone.getAction());
        assertEquals("tel:0912345678", phone.getDataString());
        // "112" is started with DIAL where an ordinary number gets CALL.
        CallHelper.startCall(screen, "112");
        assertEquals(Intent.ACTION_DIAL, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void userPicturesAreDownloadedCachedAndAnnounced() {
        // The picture map is static; clearing it keeps earlier tests' pictures from counting here.
        UserPicture.resetUserPictureMap();
        List<String> announced = new ArrayList<>();
        // Each announcement's extras carry the user ID under `KEY_USERID`; the list records the
        // order of announcements.
        UserPicture.DownloadPictureCallBack.getDownloadPictureCallBack().registerDataChangeListener(7,
                (extra, keyword) -> announced.add(extra.getString(UserPicture.DownloadPictureCallBack.KEY_USERID)));
        // Carol has no picture on the server; the downloads run one after the other.
        String carol = url1 + "CampImage/User/U2001.png", alice = url1 + "CampImage/User/U1001.png";
        UserPicture.downloadPicture(screen, "U2001", carol, 64);
        // An uncached picture gives null and starts a download, queued behind U2001's.
        assertNull(UserPicture.getPicture(screen, "U1001", alice, 64));
        Host.waitUntil(() -> announced.contains("U1001"));
        assertTrue(UserPicture.hasUserPicture("U1001"));
        Bitmap picture = UserPicture.getPicture(screen, "U1001", alice, 64);
        assertEquals(64, picture.getWidth());
        // Pixel checked against the server's image to show the decoded bitmap is that file.
        assertEquals(0xFFE07A5F, picture.getPixel(10, 10));

        assertFalse(UserPicture.hasUserPicture("U2001"));
        assertNull(UserPicture.getPicture(screen, "U2001", carol, 64));
        // The failed download for U2001 caches nothing and announces nothing, so U1001 is the only
        // entry.
        assertEquals(List.of("U1001"), announced);
    }

    @Test
    public void filesAreUploadedWithProgressAndDownloadedAgain() throws Exception {
        // A name with non-ASCII characters and a space checks that it reaches the server
        // unchanged.
        File receipt = new File(app.getCacheDir(), "收據 March.txt");
        // 38 bytes × 2000 = 76000 bytes.
        byte[] content = "Paid 120 points at the staff canteen.\n".repeat(2000).getBytes("UTF-8");
        Files.write(receipt.toPath(), content);
        List<Integer> progress = new ArrayList<>();
        AtomicReference<Pair<Integer, String>> uploaded = new AtomicReference<>();
        UploadFileTask2 upload = new UploadFileTask2(screen);
        // The API key header from the app's resources.
        upload.addHeaders("x-api-key", screen.getString(R.string.cmplibrary_api_url_1_core_key));
        upload.setUploadFilePath(receipt.getPath());
        upload.setUploadFileMimeType("text/plain");
        upload.addValuePair("UserId", "U1001");
        upload.setProgressCallBack((percent, sent, total) -> progress.add(percent));
        // The callback receives the HTTP status and the response body.
        upload.setCallBack(uploaded::set);
        upload.execute(url1 + "Files/Upload");
        Host.waitUntil(() -> uploaded.get() != null);
        assertEquals(200, (int) uploaded.get().first);
        // The body is an envelope whose "data" holds the stored `FileName` and the `Url` that the
        // download below fetches.
        JsonObject stored = JsonParser.parseString(uploaded.get().second).getAsJsonObject().getAsJsonObject("data");
        assertEquals("收據 March.txt", stored.get("FileName").getAsString());
        // Progress is reported in percent and ends at 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));

        File copy = new File(app.getCacheDir(), "copy.txt");
        AtomicReference<Pair<Integer, Pair<String, byte[]>>> downloaded = new AtomicReference<>();
        List<Integer> downloadProgress = new ArrayList<>();
        DownloadFileTask2 download = new DownloadFileTask2(screen);
        download.setMethod(DownloadFileTask2.TaskMethod.GET_TASK);
        download.setDownloadFilePath(copy.getPath());
        download.setProgressCallBack((percent, read, total) -> downloadProgress.add(percent));
        // `result` pairs the status with a `String` and `byte[]` pair; `arg` is not used here.
        download.setCallBack((result, arg) -> downloaded.set(result));
        download.execute(stored.get("Url").getAsString());
        Host.waitUntil(() -> downloaded.get() != null);
        assertEquals(200, (int) downloaded.get().first);
        // The copy must match the uploaded bytes exactly.
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        assertEquals(100, (int) downloadProgress.get(downloadProgress.size() - 1));

        AtomicReference<String> picturePath = new AtomicReference<>();
        // Saves the image under the given file name for user U1002; the callback gives back the
        // saved path.
        DownloadImageToFileTask image = new DownloadImageToFileTask(screen, "U1002", "bob.png");
        image.setCallBack((id, path) -> picturePath.set(path));
        image.execute(url1 + "CampImage/User/U1002.png");
        Host.waitUntil(() -> picturePath.get() != null);
        Bitmap bob = BitmapFactory.decodeFile(picturePath.get());
        assertEquals(64, bob.getWidth());

        AtomicReference<String[]> update = new AtomicReference<>();
        API_DownloadUpgradeFile apk = new API_DownloadUpgradeFile(screen, "1.030", url1 + "Files/QPay-1.030.apk", "QPay-1.030.apk");
        apk.setCallBack((context, type, fileName) -> update.set(new String[] {type, fileName}));
        // Shows a dialog for the duration of the download and dismisses it before the callback
        // runs.
        apk.download();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Host.waitUntil(() -> update.get() != null);
        assertEquals("application/vnd.android.package-archive", update.get()[0]);
        // The package goes to the app's external downloads directory under the given file name.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "QPay-1.030.apk").getPath(), update.get()[1]);
        // APKs are zip archives, and every zip begins with the bytes "PK".
        assertEquals("PK", new String(Files.readAllBytes(new File(update.get()[1]).toPath()), 0, 2, "US-ASCII"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A file the server does not have: the callback hears 404 and nothing is kept.
        AtomicReference<Pair<Integer, Pair<String, byte[]>>> missing = new AtomicReference<>();
        DownloadFileTask2 gone = new DownloadFileTask2(screen);
        gone.setMethod(DownloadFileTask2.TaskMethod.GET_TASK);
        gone.setDownloadFilePath(new File(app.getCacheDir(), "gone.txt").getPath());
        gone.setCallBack((result, arg) -> missing.set(result));
        // The server has no such file and answers 404.
        gone.execute(url1 + "Files/gone.txt");
        Host.waitUntil(() -> missing.get() != null);
        assertEquals(404, (int) missing.get().first);
        // Nothing is left at the target path after a failed download.
        assertFalse(new File(app.getCacheDir(), "gone.txt").exists());
    }

    @Test
    public void jsonCallsAndOneDatabasePerUser() {
        AtomicReference<JSONObject> company = new AtomicReference<>();
        // The response is unpacked in `onHandleResponse` and handed back through the reference.
        new CompanyQuery(screen, "TALTARIO", company).get();
        Host.waitUntil(() -> company.get() != null);
        assertEquals("Taltario Trading Co.", company.get().optString("CompanyName"));
        // An error envelope gives the subclass nothing and shows the server's message.
        CompanyQuery unknown = new CompanyQuery(screen, "NOSUCH", company);
        // With error messages on, an error envelope is shown as a toast in the form "code:N,
        // message:text".
        unknown.isShowErrorMessage(true);
        unknown.get();
        Host.waitUntil(() -> "code:104, message:Unknown company code.".equals(ShadowToast.getTextOfLatestToast()));
        // The error overwrites the earlier company with null, so the reference also proves the
        // handler ran.
        assertNull(company.get());

        AppSharedSystemPreference prefs = new AppSharedSystemPreference(app);
        prefs.setCurrentUser("U1001");
        // Must follow each `setCurrentUser` so later accesses open that user's database.
        DataBaseHelper.perCreateDB(screen, Notes::new);
        DataBaseAccess notes = new DataBaseAccess(screen, "notes", Notes::new);
        ContentValues row = new ContentValues();
        row.put("text", "lunch 120");
        assertTrue(notes.insert(row) > 0);
        assertEquals(1, notes.countData());
        // The file is named after the package and the current user ID, e.g.
        // com.taltario.camp.qpay_U1001.db.
        assertTrue(new File(app.getDatabasePath("com.taltario.camp.qpay_U1001.db").getPath()).exists());

        prefs.setCurrentUser("U1002");
        DataBaseHelper.perCreateDB(screen, Notes::new);
        // U1002 gets a fresh database without U1001's row.
        assertEquals(0, new DataBaseAccess(screen, "notes", Notes::new).countData());
        prefs.setCurrentUser("U1001");
        DataBaseHelper.perCreateDB(screen, Notes::new);
        // Switching back reopens U1001's file, so the earlier row is still there.
        try (Cursor c = new DataBaseAccess(screen, "notes", Notes::new).query(new String[] {"text"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("lunch 120", c.getString(0));
        }
    }

    /** A caller's JSON call: the company information, parsed by the library's envelope handling. */
    private static class CompanyQuery extends CmpJsonRESTAPI {
        /**
         * Holds the parsed data object, or null after an error envelope.
         */
        private final AtomicReference<JSONObject> result;

        CompanyQuery(Context context, String companyId, AtomicReference<JSONObject> result) {
            // Relative path: the company code plus a check code that `UserTokenHelper` derives for
            // that company.
            super(context, getServiceURL_DEFAULT_SERVICE_URL1(context), "CAMPApp/GetCompanyInformation?CompanyId=" + companyId
                    + "&checkCode=" + UserTokenHelper.getCheckCode(context, companyId), false);
            this.result = result;
        }

        void get() {
            List<RESTHeader> headers = new ArrayList<>();
            headers.add(new RESTHeader("ContainerName", ConstantUtilities.getContainerValue(mContext)));
            headers.add(new RESTHeader("AuthenticationCode", ConstantUtilities.getAuthenticationValue(mContext)));
            headers.add(new RESTHeader("Roles", ConstantUtilities.getRolesValue(mContext)));
            // No request body; the container, authentication and roles headers come from the
            // library's stored values.
            getData(null, headers);
        }

        @Override
        protected void onHandleResponse(Pair<Integer, String> response) {
            // The library returns the envelope's data object, or null when the envelope reports an
            // error.
            result.set(handleResponseCmpJsonObjectData(response));
        }
    }

    /** A caller's database: one table of notes. */
    private static class Notes extends DataBaseHelper {
        Notes(Context context) {
            // Schema version 1; the `DataBaseHelper` base class picks the file for the current
            // user.
            super(context, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once per new user database, so every user gets their own empty notes table.
            db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, text TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Sends the query broadcast as a sibling app does (with the answer so far, from receivers in
     * other apps) and returns the answer.
     */
    private Bundle query(String loginAccount, Bundle answerSoFar) {
        AtomicReference<Bundle> answer = new AtomicReference<>();
        // `setPackage` keeps the broadcast inside this app, and the account extra lets the
        // receiver weigh the sibling's own login.
        Intent intent = new Intent(QUERY).setPackage(app.getPackageName()).putExtra("LoginAccount", loginAccount);
        // Only receivers holding INTERNET get it; the final receiver sees the extras after every
        // receiver has run.
        app.sendOrderedBroadcast(intent, android.Manifest.permission.INTERNET, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // `getResultExtras(true)` creates an empty `Bundle` when none exists, so the
                // result is never null once this runs.
                answer.set(getResultExtras(true));
            }
        }, null, Activity.RESULT_OK, null, answerSoFar);
        // Delivers the broadcast, which does not run until the looper idles.
        Host.idle();
        assertNotNull(answer.get());
        return answer.get();
    }

    /** Another app on the device whose activity handles actions on URIs of one scheme. */
    private ComponentName install(String packageName, String activity, String scheme, String... actions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, activity);
        // Registers the activity for the package just installed.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addDataScheme(scheme);
        // Implicit `startActivity` intents carry `CATEGORY_DEFAULT`, so without it the filter
        // would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    private static void clickStoreOffer(String button) {
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Checks the offer's positive label before clicking it.
        assertEquals(button, offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the store intent started by the click is recorded before the caller reads it.
        Host.idle();
    }
}
