/*
 * Holds at most one SinchClient per service instance, created for the stored user name on first
 * start. It gives binders a SinchServiceInterface whose methods work on that client. MainActivity
 * starts the client after sign-in; before that, callUser, getCall and getAudioController return
 * null. An incoming call is answered at once and shown on OutgoingCallActivity, marked as
 * incoming. The client is terminated when the service is destroyed.
 */
package com.velnezo.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.velnezo.android.activity.OutgoingCallActivity;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.PushTokenRegisteration;
import com.velnezo.android.manager.SharedPreference;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.NotificationResult;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;

import java.util.Map;

/**
 * Bound service that owns the Sinch client of the signed-in user. An incoming call is answered and
 * shown on the call screen as IN_CALL.
 */
public class SinchService extends Service {
    /**
     * The same binder instance is returned to every client that binds.
     */
    private final SinchServiceInterface mSinchServiceInterface = new SinchServiceInterface();
    private SinchClient mSinchClient;
    private SharedPreference pref;

    @Override
    public void onCreate() {
        super.onCreate();
        pref = new SharedPreference(this);
    }

    @Override
    public void onDestroy() {
        if (mSinchClient != null) {
            mSinchClient.terminate();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSinchServiceInterface;
    }

    private void start(String userName) {
        // The client and its listener are created only once; later calls only run start() again.
        if (mSinchClient == null) {
            mSinchClient = new SinchClient(this, userName);
            mSinchClient.registerPushToken(new PushTokenRegisteration());
            mSinchClient.setCallClientListener((client, call) -> {
                call.answer();
                Intent callScreen = new Intent(this, OutgoingCallActivity.class);
                // The extras carry the call id and the VOICE_IN_CALL type to the call screen.
                callScreen.putExtra("CALL_ID", call.getCallId());
                callScreen.putExtra(Config.VOICE_CALL_TYPE, Config.VOICE_IN_CALL);
                // A Service has no task of its own, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                callScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callScreen);
            });
        }
        mSinchClient.start();
    }

    public class SinchServiceInterface extends Binder {

        public boolean isStarted() {
            // False both before any start and when the client exists but is not started.
            return mSinchClient != null && mSinchClient.isStarted();
        }

        public void startSinchClient() {
            start(pref.getString(Config.USERNAME));
        }

        public Call callUser(String userId) {
            // These return null until the client exists, so callers must check the result.
            return mSinchClient == null ? null : mSinchClient.callUser(userId);
        }

        public Call getCall(String callId) {
            return mSinchClient == null ? null : mSinchClient.getCall(callId);
        }

        public AudioController getAudioController() {
            return mSinchClient == null ? null : mSinchClient.getAudioController();
        }

        /**
         * A push can arrive before the app has started the client, so it is started here first.
         */
        public NotificationResult relayRemotePushNotificationPayload(Map<String, String> payload) {
            if (!isStarted()) {
                startSinchClient();
            }
            return mSinchClient.relayRemotePushNotificationPayload(payload);
        }
    }
}
