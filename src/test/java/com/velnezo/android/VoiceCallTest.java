/*
 * Drives voice calls end to end under Robolectric: each test starts from a fresh install signed in
 * as bob, places or receives a call through the app's screens, and checks the call screen, the
 * coin store, the call log and what reached the backend. Other parties are SinchClient members
 * that the tests start in this process and end after each test. Time moves by idling the main
 * looper's clock, while real sleeps and waitFor let answers from other threads land. The coin and
 * duration checks depend on the exact order and length of these ticks.
 */
package com.velnezo.android;

import static com.velnezo.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.activity.BPackageActivity;
import com.velnezo.android.activity.MainActivity;
import com.velnezo.android.activity.OutgoingCallActivity;
import com.velnezo.android.activity.ProfileDetailsActivity;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.CallDatabaseManager;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.Coins;
import com.velnezo.android.model.VoiceCalls;
import com.velnezo.android.services.FCMNotificationService;
import com.velnezo.android.services.SinchService;
import com.google.firebase.messaging.RemoteMessage;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    private Application app;
    private SharedPreference pref;
    private SinchService.SinchServiceInterface sinch;
    /**
     * Clients started by a test; each one is terminated in tearDown so no member keeps answering
     * into the next test.
     */
    private final List<SinchClient> members = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // signedIn runs freshInstall first, so every test begins with empty stores and a newly
        // bound SinchService.
        pref = signedIn("bob", Config.KEY_MALE);
        app = RuntimeEnvironment.getApplication();
        // Granted here so calls get past the permission check;
        // callNeedsMoreCoinsThanTheRateAndTheMicrophone later denies it to reach the request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        sinch = TestSupport.sinch;
    }

    @After
    public void tearDown() {
        for (SinchClient member : members) member.terminate();
    }

    /**
     * Adds one transaction for bob. Credits and debits add up to the available balance: 150 credit
     * and 50 debit leave 100.
     */
    private void coins(String type, int callCoins) {
        Coins coins = new Coins();
        coins.mid = "bob";
        coins.call_coins = callCoins;
        coins.txnType = type;
        CoinsDatabaseManager.getInstance(app).addCoinTxn(coins);
    }

    /** A member of this process who answers every call, as the remote party does. */
    private SinchClient answeringMember(String id) {
        // The listener answers each incoming call at once, so calls to this id become established
        // without a screen on the other side.
        SinchClient member = new SinchClient(app, id);
        member.setCallClientListener((client, call) -> call.answer());
        member.start();
        members.add(member);
        return member;
    }

    /**
     * Advances the main looper's clock by the given time. The real 700 ms sleep then lets other
     * threads post their results, and the final idle runs what they posted.
     */
    private static void tick(Duration time) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Thread.sleep(700);
        idle();
    }

    private MainActivity membersScreen() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        RecyclerView members = main.findViewById(R.id.recycle_view_members_list);
        // The list fills from a network answer on another thread, so the test waits for two rows
        // instead of asserting right after launch.
        waitFor(() -> members.getAdapter().getItemCount() == 2);
        // Measuring and laying out binds the rows, so getChildAt(0) has a card to click.
        laidOut(members);
        return main;
    }

    private OutgoingCallActivity callScreen(Activity from) {
        // Takes the intent the previous screen started and launches it the way the system would,
        // so the call screen gets the same extras, including CALL_ID.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(OutgoingCallActivity.class.getName(), intent.getComponent().getClassName());
        return launch(OutgoingCallActivity.class, intent);
    }

    @Test
    public void callFromMemberCardRunsTheCallScreenAndLogsTheCall() throws Exception {
        // 500 coins: 100 are taken when the call is established and another 100 after its first
        // minute, leaving 300 at the end.
        coins(Config.CREDIT, 500);
        answeringMember("alice");
        MainActivity main = membersScreen();
        ((RecyclerView) main.findViewById(R.id.recycle_view_members_list)).getChildAt(0)
                .findViewById(R.id.btn_call_user).performClick();

        OutgoingCallActivity screen = callScreen(main);
        idle();
        assertEquals("alice", ((TextView) screen.findViewById(R.id.remoteUser)).getText().toString());
        // 300 ms is enough for alice's client to answer, so the state text reads ESTABLISHED and a
        // tone has already played.
        tick(Duration.ofMillis(300));
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals("ESTABLISHED", ((TextView) screen.findViewById(R.id.callState)).getText().toString());
        SensorEvent proximity = SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)).setValues(new float[]{0}).build();
        // A screen whose CALL_ID matches no call is expected to finish as soon as the proximity
        // sensor reports.
        OutgoingCallActivity noCall = launch(OutgoingCallActivity.class, new Intent(app, OutgoingCallActivity.class).putExtra("CALL_ID", "none"));
        noCall.onSensorChanged(proximity);
        assertTrue(noCall.isFinishing());
        // A reading of 0 counts as near: the black cover is shown and hang-up is disabled, so a
        // cheek cannot end the call.
        screen.onSensorChanged(proximity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.calling_blackscreen).getVisibility());
        assertFalse(screen.findViewById(R.id.hangupButton).isEnabled());
        // The same event object is reused; a nonzero reading counts as far and restores the
        // screen.
        proximity.values[0] = 5;
        screen.onSensorChanged(proximity);
        assertEquals(View.GONE, screen.findViewById(R.id.calling_blackscreen).getVisibility());
        assertTrue(screen.findViewById(R.id.hangupButton).isEnabled());

        // About 2.3 s after answering, only the first minute has been charged: 500 becomes 400.
        tick(Duration.ofSeconds(2));
        assertEquals(400, CoinsDatabaseManager.getInstance(app).getAvailCallCoins());
        tick(Duration.ofSeconds(30));
        assertEquals(400, CoinsDatabaseManager.getInstance(app).getAvailCallCoins());
        // After about 62 s the timer reads 01:02 and the second minute has been charged, leaving
        // 300.
        tick(Duration.ofSeconds(30));
        assertEquals("01:02", ((TextView) screen.findViewById(R.id.callDuration)).getText().toString());
        assertEquals(300, CoinsDatabaseManager.getInstance(app).getAvailCallCoins());

        ImageButton mic = screen.findViewById(R.id.btn_mute_call), speaker = screen.findViewById(R.id.btn_speaker_call);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Each button toggles the audio route and swaps its icon; the second round of clicks must
        // restore both routes.
        mic.performClick();
        speaker.performClick();
        assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_mic_off, shadowOf(mic.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_volume_off, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        mic.performClick();
        speaker.performClick();
        assertFalse(audio.isMicrophoneMute() || audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_keyboard_voice, shadowOf(mic.getDrawable()).getCreatedFromResId());

        // Counts the synced calls before hanging up, so the wait below looks for the new row and
        // reads it at index synced.
        int synced = backend.calls.size();
        screen.findViewById(R.id.hangupButton).performClick();
        idle();
        assertTrue(screen.isFinishing());
        // The store was emptied in setUp, so the only row is this call.
        VoiceCalls logged = CallDatabaseManager.getInstance(app).getListCalls().getListVoiceCall().get(0);
        assertEquals("bob alice OUT_CALL 01:02", logged.call_from + " " + logged.call_to + " " + logged.voiceCallType + " " + logged.call_duration);
        waitFor(() -> backend.calls.size() > synced);
        assertEquals("01:02", backend.calls.get(synced).get("call_duration"));
    }

    @Test
    public void callFromProfileOpensTheCallScreen() throws Exception {
        coins(Config.CREDIT, 101);
        Intent intent = new Intent(app, ProfileDetailsActivity.class).putExtra("memberId", "alice").putExtra("memberName", "Alice");
        ProfileDetailsActivity profile = launch(ProfileDetailsActivity.class, intent);
        idle();
        profile.findViewById(R.id.btn_call).performClick();
        // The started intent carries the call's id; looking the call up in the service proves that
        // the profile dialled alice.
        String callId = shadowOf(profile).getNextStartedActivity().getStringExtra("CALL_ID");
        assertEquals("alice", sinch.getCall(callId).getRemoteUserId());
    }

    @Test
    public void callFromHistoryDialsTheOtherPartyOfAnIncomingCall() throws Exception {
        coins(Config.CREDIT, 500);
        // For an incoming call the row shows the caller, alice, so the history button must dial
        // alice, not bob.
        loggedCall("alice", "bob", Config.VOICE_IN_CALL);
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.btn_calls).performClick();
        idle();
        RecyclerView history = laidOut(main.findViewById(R.id.recycle_view_page_fragment));
        history.getChildAt(0).findViewById(R.id.btn_call_history).performClick();
        String callId = shadowOf(main).getNextStartedActivity().getStringExtra("CALL_ID");
        assertEquals("alice", sinch.getCall(callId).getRemoteUserId());
    }

    @Test
    public void callNeedsMoreCoinsThanTheRateAndTheMicrophone() throws Exception {
        // Credit 150 and debit 50 leave 100, which the test expects to be too few for a call, so
        // the app shows a dialog offering more coins.
        coins(Config.CREDIT, 150);
        coins(Config.DEBIT, 50);
        MainActivity main = membersScreen();
        RecyclerView members = main.findViewById(R.id.recycle_view_members_list);
        members.getChildAt(0).findViewById(R.id.btn_call_user).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the dialog is expected to open the package screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BPackageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // One more coin makes 101, which passes the coin check, so the denied microphone
        // permission is what stops the call and gets requested.
        coins(Config.CREDIT, 1);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        members.getChildAt(0).findViewById(R.id.btn_call_user).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void calleeWithoutAClientIsReachedThroughTheBackendsPush() throws Exception {
        coins(Config.CREDIT, 500);
        sinch.startSinchClient();
        // No member named priya has a client running, so the call cannot ring anywhere and the app
        // must ask the backend to push it.
        Call call = sinch.callUser("priya");
        launch(OutgoingCallActivity.class, new Intent(app, OutgoingCallActivity.class).putExtra("CALL_ID", call.getCallId()));
        tick(Duration.ofMillis(300));
        // The toast repeats the backend's reply; the last recorded push must carry this call's id
        // under the sinch key.
        waitFor(() -> "Queued 1 notification(s)".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(call.getCallId(), new JSONObject(backend.pushes.get(backend.pushes.size() - 1)).getString("sinch"));
    }

    @Test
    public void pushedCallIsAnsweredShownAndLoggedAsIncoming() throws Exception {
        // Switches the signed-in user to alice, so the app acts as the callee for a call placed by
        // a separate bob client.
        pref.setString(Config.USERNAME, "alice");
        pref.setUserType(Config.KEY_FEMALE);
        SinchClient caller = new SinchClient(app, "bob");
        caller.start();
        members.add(caller);
        Call outgoing = caller.callUser("alice");
        List<PushPair> pushed = new ArrayList<>();
        // Collects the push data the caller's client asks to send; the tick below lets the call
        // progress far enough to ask.
        outgoing.addCallListener(new CallListener() {
            public void onCallProgressing(Call call) { }
            public void onCallEstablished(Call call) { }
            public void onCallEnded(Call call) { }
            public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) { pushed.addAll(pushPairs); }
        });
        tick(Duration.ofMillis(300));

        Bundle data = new Bundle();
        // Copies the push payload's JSON fields into a Bundle of strings, the form of an FCM data
        // message.
        JSONObject payload = new JSONObject(pushed.get(0).toString());
        for (Iterator<String> keys = payload.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.putString(key, payload.getString(key));
        }
        // Delivering the message to the service must start the call screen marked as an incoming
        // call.
        Robolectric.setupService(FCMNotificationService.class).onMessageReceived(new RemoteMessage(data));
        idle();
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(Config.VOICE_IN_CALL, shown.getStringExtra(Config.VOICE_CALL_TYPE));
        OutgoingCallActivity screen = launch(OutgoingCallActivity.class, shown);
        idle();
        assertEquals("bob", ((TextView) screen.findViewById(R.id.remoteUser)).getText().toString());
        assertEquals("ESTABLISHED", outgoing.getState().toString());

        // The call runs about 3 s before the caller hangs up, which must close the screen.
        tick(Duration.ofSeconds(3));
        outgoing.hangup();
        idle();
        assertTrue(screen.isFinishing());
        VoiceCalls logged = CallDatabaseManager.getInstance(app).getListCalls().getListVoiceCall().get(0);
        assertEquals("bob alice IN_CALL", logged.call_from + " " + logged.call_to + " " + logged.voiceCallType);
        // The call is logged as IN_CALL from bob to alice, and no coins are spent: the callee is
        // not charged.
        assertEquals(0, CoinsDatabaseManager.getInstance(app).getSpentCallCoins());
    }
}
