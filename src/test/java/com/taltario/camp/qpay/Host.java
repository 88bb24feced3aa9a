package com.taltario.camp.qpay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.arch.core.internal.FastSafeIterableMap;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.FirebaseApp;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.client.android.Intents;
import com.syriza.cmp.library.AppSharedTokenPreference;
import com.syriza.cmp.login.BiometricEnrollActivity;
import com.taltario.camp.apptracker.AppTracker;
import com.taltario.camp.qpay.library.AppSharedRouteData;
import com.taltario.camp.qpay.library.AppSharedSystemPreference;
import com.taltario.camp.qpay.myDB.MyDBHelper;
import com.taltario.camp.qpay.stub.StubServer;
import com.taltario.camp.qpay.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import app.openlog.DatabaseHelper;
import app.tracker.FlushTimer;

/** Plays the Android host for the tests: starts activities, hands results back, waits for replies. */
public final class Host {
    private static StubServer server;
    private static AutoCloseable serverHandle;
    private static Application providersOf;
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();
    private static final Set<Activity> stopped = new HashSet<>();

    private Host() {
    }

    /** The stand-in servers, started once for the whole run on their loopback port. */
    public static synchronized StubServer server() throws Exception {
        // Each Robolectric sandbox (another SDK or graphics mode) loads this class anew: the one
        // port passes to the sandbox that runs now, through a JVM-wide handle that stops the old server.
        Object running = System.getProperties().get(StubServer.class.getName());
        if (server == null || running != serverHandle) {
            if (running instanceof AutoCloseable)
                ((AutoCloseable) running).close();
            StubServer started = StubServer.start(new File("."));
            server = started;
            serverHandle = (AutoCloseable) started::stop;
            System.getProperties().put(StubServer.class.getName(), serverHandle);
        }
        return server;
    }

    /** Starts the stand-in afresh from its seed data, for tests that change accounts others log in with. */
    public static synchronized StubServer freshServer() throws Exception {
        server = null;
        return server();
    }

    /** Starts the launcher the way the home screen does. */
    public static LoginMainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return start(LoginMainActivity.class, intent);
    }

    /**
     * Runs the app's first start as a person does: splash, "back" from the login screen to the
     * activation screen, the user's company code, the password login (and the one-time code where
     * the account asks for one), the welcome checks and the biometric offer declined; returns the
     * main screen the launcher opened.
     */
    public static MainActivity loginAs(String login, String password) throws Exception {
        LoginMainActivity launcher = launch();
        return signIn(launcher, loginScreen(launcher, user(login).get("companyId").getAsString()), login, password);
    }

    /**
     * Signs in on the login screen that launcher opened (at the first start, or after a logout)
     * and goes on as loginAs does; returns the main screen.
     */
    public static MainActivity signIn(Activity launcher, Activity screen, String login, String password) throws Exception {
        String secret = user(login).get("mfaSecret").getAsString();
        ((EditText) screen.findViewById(R.id.account)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.sign_in_button).performClick();
        Activity signIn = screen;
        waitUntil(() -> {
            skipPermissionPrompts(signIn);
            return signIn.isFinishing() || shadowOf(signIn).peekNextStartedActivityForResult() != null;
        });
        if (!signIn.isFinishing()) {
            // the account asks for a one-time code: the authenticator app's current one (the first
            // time, once the screen has shown the key to register)
            Activity otp = next(signIn);
            String key = secret;
            waitUntil(() -> !otp.findViewById(R.id.secret_key_content).isShown() || texts(otp).contains(key));
            ((EditText) otp.findViewById(R.id.code)).setText(server().cmp.otpCode(login));
            otp.findViewById(R.id.submit).performClick();
            finish(signIn, otp);
        }
        finish(launcher, screen);

        screen = next(launcher);
        idleFor(500);
        finish(launcher, screen);
        screen = next(launcher);
        if (screen instanceof BiometricEnrollActivity) {
            screen.findViewById(R.id.cancel).performClick();
            finish(launcher, screen);
            screen = next(launcher);
        }
        // A person goes on once the home tab shows the profile; the other tabs read it from there.
        AppSharedRouteData routeData = new AppSharedRouteData(screen.getApplicationContext(),
                new AppSharedSystemPreference(screen).getCompanyID());
        waitUntil(() -> routeData.getUserDataModel() != null);
        return (MainActivity) screen;
    }

    /** The stand-in's live record of a CMP user (login id or e-mail address). */
    static JsonObject user(String login) throws Exception {
        for (JsonElement user : server().data.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            if (u.get("loginId").getAsString().equals(login) || u.get("email").getAsString().equals(login))
                return u;
        }
        throw new AssertionError("no user " + login);
    }

    /**
     * The first start up to the login screen of a company: splash, "back" from the login screen to
     * the activation screen, the company code. The launcher is a fresh one, as from launch().
     */
    public static Activity loginScreen(Activity launcher, String company) {
        Activity splash = next(launcher);
        idleFor(1000);
        returnResult(launcher, splash);
        Activity screen = next(launcher);
        screen.findViewById(R.id.back).performClick();
        returnResult(launcher, screen);
        screen = next(launcher);
        ((EditText) screen.findViewById(R.id.account)).setText(company);
        screen.findViewById(R.id.activate).performClick();
        finish(launcher, screen);
        return next(launcher);
    }

    /** The host's biometric hardware, with a fingerprint or face enrolled that can sign in. */
    public static void biometricHardware() {
        ShadowBiometricManager biometric = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometric.setCanAuthenticate(true);
        biometric.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    /** The host's biometric prompt shown by activity recognises the user, and tells the prompt's callback. */
    public static void biometricSucceeds(FragmentActivity activity) throws Exception {
        Class<?> model = Class.forName("androidx.biometric.BiometricViewModel");
        Method callback = model.getDeclaredMethod("getClientCallback");
        callback.setAccessible(true);
        Constructor<BiometricPrompt.AuthenticationResult> result = BiometricPrompt.AuthenticationResult.class
                .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        result.setAccessible(true);
        ((BiometricPrompt.AuthenticationCallback) callback.invoke(new ViewModelProvider(activity).get(model.asSubclass(ViewModel.class))))
                .onAuthenticationSucceeded(result.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        idle();
    }

    /** Waits until the child finishes on its own, then hands its result back to the parent. */
    public static void finish(Activity parent, Activity child) {
        try {
            waitUntil(child::isFinishing);
        } catch (AssertionError e) {
            throw new AssertionError(child.getClass().getName() + " did not finish; it shows " + texts(child)
                    + ", last toast: " + ShadowToast.getTextOfLatestToast());
        }
        returnResult(parent, child);
    }

    /**
     * Registers the manifest's receivers of an action, as the system delivers broadcasts to them;
     * Robolectric does not.
     */
    public static void registerManifestReceivers(String action) {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(new Intent(action).setPackage(app.getPackageName()),
                PackageManager.GET_RESOLVED_FILTER)) {
            try {
                app.registerReceiver((BroadcastReceiver) Class.forName(r.activityInfo.name).getConstructor().newInstance(),
                        r.filter != null ? r.filter : new IntentFilter(action), r.activityInfo.permission, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        installProviders();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller of an activity started here, to take it through its lifecycle as the host does. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** The user presses Home: the host stops every activity of the app that is still started. */
    public static void pressHome() {
        for (Map.Entry<Activity, ActivityController<? extends Activity>> e : controllers.entrySet())
            if (stopped.add(e.getKey()))
                e.getValue().pause().stop();
        idle();
    }

    /** The user comes back to the app: its top activity starts and resumes again. */
    public static void returnTo(Activity top) {
        stopped.remove(top);
        controller(top).restart().resume();
        idle();
    }

    /** The user comes back to an activity from the screens it opened: it stops, then restarts and resumes. */
    public static void back(Activity activity) {
        controllers.get(activity).pause().stop().restart().resume();
        idle();
    }

    /** Waits for the reply after which parent starts its next screen, and creates that screen. */
    public static Activity awaitNext(Activity parent) {
        waitUntil(() -> {
            skipPermissionPrompts(parent);
            return shadowOf(parent).peekNextStartedActivityForResult() != null;
        });
        return next(parent);
    }

    /**
     * Opens the ZXing capture screen that the scanner started; the camera permission prompt it
     * raises is left to the host and not answered.
     */
    public static Activity capture(Activity scanner) {
        Activity capture = next(scanner);
        skipPermissionPrompts(capture);
        return capture;
    }

    /** The permission prompts an activity raised are the host's; they are left unanswered. */
    private static void skipPermissionPrompts(Activity activity) {
        ShadowActivity.IntentForResult prompt;
        while ((prompt = shadowOf(activity).peekNextStartedActivityForResult()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(prompt.intent.getAction()))
            shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Plays the camera: the capture screen reads text and hands it back to the scanner, as CaptureManager does. */
    public static void scan(Activity scanner, Activity capture, String text) {
        capture.setResult(Activity.RESULT_OK, new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, text)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"));
        capture.finish();
        returnResult(scanner, capture);
    }

    /**
     * Creates the content providers that the manifest declares (Firebase's init, lifecycle-process,
     * the file provider), highest initOrder first, as the host does when it starts the app's
 * process; Robolectric leaves them out. The manifest's permissions of protection level "normal"
     * are granted at install. Once per application, that is once per test. Statics that outlive
     * Robolectric's application of each test start afresh too, as in a new process: the process
     * lifecycle, the usage tracker, its upload timer and its database helper, the app's open
     * database, and the library's cached current user and tokens.
     */
    public static void installProviders() {
        Application app = RuntimeEnvironment.getApplication();
        if (providersOf == app)
            return;
        providersOf = app;
        controllers.clear();
        stopped.clear();
        FirebaseApp.clearInstancesForTest();
        // Native graphics look up their buffer classes on first use; done here on the main thread,
        // a picture decoded first on a background thread cannot find them and aborts the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        try {
            java.lang.reflect.Field timer = FlushTimer.class.getDeclaredField("instance");
            timer.setAccessible(true);
            if (timer.get(null) != null)
                ((FlushTimer) timer.get(null)).cancel();
            timer.set(null, null);
            java.lang.reflect.Field tracker = AppTracker.class.getDeclaredField("tracker");
            tracker.setAccessible(true);
            tracker.set(null, null);
            DatabaseHelper.closeDatabase();
            ReflectionHelpers.setStaticField(MyDBHelper.class, "database", null);
            ReflectionHelpers.setStaticField(com.syriza.cmp.library.AppSharedSystemPreference.class, "CURRENT_USER", null);
            ReflectionHelpers.setStaticField(com.syriza.cmp.library.AppSharedSystemPreference.class, "USER_TOKEN", null);
            ReflectionHelpers.setStaticField(AppSharedTokenPreference.class, "sTokens", null);
            // the process lifecycle starts afresh before its initializer attaches it
            Object owner = ProcessLifecycleOwner.get();
            for (String counter : new String[] {"mStartedCounter", "mResumedCounter"})
                field(owner, counter).setInt(owner, 0);
            for (String sent : new String[] {"mPauseSent", "mStopSent"})
                field(owner, sent).setBoolean(owner, true);
            Object registry = ProcessLifecycleOwner.get().getLifecycle();
            field(registry, "mObserverMap").set(registry, new FastSafeIterableMap<>());
            field(registry, "mState").set(registry, Lifecycle.State.INITIALIZED);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        try {
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.USE_BIOMETRIC, Manifest.permission.USE_FINGERPRINT);
            List<ProviderInfo> providers = new ArrayList<>(Arrays.asList(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers));
            providers.sort((a, b) -> b.initOrder - a.initOrder);
            for (ProviderInfo p : providers)
                Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field field(Object owner, String name) throws NoSuchFieldException {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Creates the activity that parent started last (for a result or not). */
    public static Activity next(Activity parent) {
        ShadowActivity.IntentForResult forResult = shadowOf(parent).getNextStartedActivityForResult();
        // a runtime permission request is the system's dialog, left unanswered
        while (forResult != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction()))
            forResult = shadowOf(parent).getNextStartedActivityForResult();
        Intent intent = forResult != null ? forResult.intent : shadowOf(parent).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null)
            throw new AssertionError("no activity was started by " + parent + (intent == null ? "" : ": " + intent));
        try {
            return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished child's result back to the parent that started it. */
    public static void returnResult(Activity parent, Activity child) {
        if (!child.isFinishing())
            throw new AssertionError(child + " has not finished");
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Waits for an alert (androidx or framework AlertDialog, not a progress dialog) on screen, then presses one of its buttons. */
    public static void pressDialog(int which) {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                || ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog)
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, while replies arrive on background threads. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts and hints a screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The texts a shown dialog holds, in view order. */
    public static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (textView.getText().length() > 0)
                texts.add(textView.getText().toString());
            else if (view instanceof EditText && textView.getHint() != null)
                texts.add("[" + textView.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Runs an action that ends the process (System.exit) and returns the status it exits with: the
     * host ends the process, this JVM stays.
     */
    @SuppressWarnings("removal")
    public static int exitStatus(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ProcessExit(status);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause())
                if (t instanceof ProcessExit)
                    return ((ProcessExit) t).status;
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
        throw new AssertionError("the process did not exit");
    }

    private static class ProcessExit extends SecurityException {
        final int status;

        ProcessExit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /** Draws the screen into target/screens/NAME.png (needs native graphics). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
