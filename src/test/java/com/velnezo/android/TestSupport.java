package com.velnezo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnezo.android.adapter.MessageListAdapter;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.CallDatabaseManager;
import com.velnezo.android.manager.ChatDatabaseManager;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.PurchaseDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.VoiceCalls;
import com.velnezo.android.services.SinchService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** What the tests share: the backend stand-in, a clean start, and the system's part. */
public class TestSupport {
    public static BackendServer backend;
    public static SinchService.SinchServiceInterface sinch;
    private static ServiceController<SinchService> sinchService;
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    /**
     * Ends the screens of the test before, as the end of its process would; starts the backend
     * stand-in once and points the app at it; empties the app's stores; does
     * the system's part of installing the Firebase provider and binding SinchService.
     */
    public static Application freshInstall() throws Exception {
        if (backend == null) {
            backend = new BackendServer(new File("stubs/backend"));
            System.setProperty("velnezo.base_url", backend.start());
        }
        System.setProperty("velnezo.storage_dir", "src/test/resources/storage");
        for (ActivityController<?> activity : launched) {
            try {
                activity.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
        launched.clear();
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.velnezo.android.firebaseinitprovider");
        }
        CoinsDatabaseManager.getInstance(app).dropDB();
        CallDatabaseManager.getInstance(app).dropDB();
        ChatDatabaseManager.getInstance(app).dropDB();
        PurchaseDatabaseManager.getInstance(app).dropDB();
        FirebaseDatabase.getInstance().getReference().setValue(null);
        MessageListAdapter.mapMark.clear();
        idle();
        if (sinchService != null) sinchService.destroy();
        sinchService = Robolectric.buildService(SinchService.class).create();
        sinch = (SinchService.SinchServiceInterface) sinchService.get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SinchService.class), sinch);
        return app;
    }

    /** What the sign-in stores, for tests of the screens behind it. */
    public static SharedPreference signedIn(String user, String gender) throws Exception {
        SharedPreference pref = new SharedPreference(freshInstall());
        pref.setFirstTimeLaunch(false);
        pref.setString(Config.USERNAME, user);
        pref.setUserType(gender);
        pref.setLoggedin(true);
        return pref;
    }

    /** Starts an activity as the system does, from its intent (null for the launcher's). */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> activity = Robolectric.buildActivity(type, intent).setup();
        launched.add(activity);
        return activity.get();
    }

    /** Lays a list out on a phone-sized screen, binding its rows. */
    public static <T extends View> T laidOut(T view) {
        view.measure(0, 0);
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Stores a call as the call screen does when it ends; the row shows the other party. */
    public static void loggedCall(String from, String to, String type) {
        VoiceCalls call = new VoiceCalls();
        call.call_from = from;
        call.call_to = to;
        call.voiceCallType = type;
        call.sender_name_number = type.equals(Config.VOICE_IN_CALL) ? from : to;
        call.call_duration = "00:42";
        call.datetime = "16-12-2026 10:00:00";
        CallDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).addcalls(call);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for answers that come from other threads; its
     * clock moves as time passes.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The texts that the activity's screen shows, in order. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
