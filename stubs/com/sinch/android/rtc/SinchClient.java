package com.sinch.android.rtc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClientListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Sinch voice client (the SDK is not served here). Started clients are known by
 * user id in this process: a call to one of them rings it, a call to anyone else asks the app to
 * send a push whose payload the callee's client relays to receive the call.
 */
public class SinchClient {
    private static final Map<String, SinchClient> startedClients = new HashMap<>();
    private static final Map<String, Call> callsAwaitingPush = new HashMap<>();

    private final Context context;
    private final String userId;
    private final Map<String, Call> calls = new HashMap<>();
    private CallClientListener callClientListener;
    private PushTokenRegistrationCallback pushTokenRegistrationCallback;
    private AudioController audioController;
    private boolean started;

    public SinchClient(Context context, String userId) {
        this.context = context.getApplicationContext();
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setCallClientListener(CallClientListener listener) {
        callClientListener = listener;
    }

    public void registerPushToken(PushTokenRegistrationCallback callback) {
        pushTokenRegistrationCallback = callback;
    }

    public void start() {
        started = true;
        synchronized (SinchClient.class) {
            startedClients.put(userId, this);
        }
        if (pushTokenRegistrationCallback != null) Call.post(pushTokenRegistrationCallback::tokenRegistered);
    }

    public boolean isStarted() {
        return started;
    }

    public void terminate() {
        started = false;
        synchronized (SinchClient.class) {
            startedClients.remove(userId, this);
        }
    }

    /** The callee hears of the call after a short signalling delay, as over a network. */
    public Call callUser(String remoteUserId) {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw new MissingPermissionException(Manifest.permission.RECORD_AUDIO);
        }
        Call call = new Call(this, UUID.randomUUID().toString(), remoteUserId);
        calls.put(call.getCallId(), call);
        Call.postSignal(() -> {
            if (!call.progress()) return;
            SinchClient callee;
            synchronized (SinchClient.class) {
                callee = startedClients.get(remoteUserId);
                if (callee == null) callsAwaitingPush.put(call.getCallId(), call);
            }
            if (callee != null) {
                callee.ring(call);
            } else {
                Map<String, String> payload = new HashMap<>();
                payload.put("sinch", call.getCallId());
                payload.put("callee", remoteUserId);
                call.askForPush(Collections.singletonList(new PushPair(payload)));
            }
        });
        return call;
    }

    private void ring(Call outgoing) {
        Call incoming = new Call(this, outgoing.getCallId(), outgoing.getClient().getUserId());
        calls.put(incoming.getCallId(), incoming);
        incoming.connect(outgoing);
        if (callClientListener != null) callClientListener.onIncomingCall(this, incoming);
    }

    public Call getCall(String callId) {
        return calls.get(callId);
    }

    /** Called by a call that has ended. */
    public void forget(Call call) {
        calls.remove(call.getCallId(), call);
    }

    public AudioController getAudioController() {
        if (audioController == null) audioController = new AudioController(context);
        return audioController;
    }

    /** Turns a push payload for this user into the incoming call it announces. */
    public NotificationResult relayRemotePushNotificationPayload(Map<String, String> payload) {
        Call outgoing = null;
        if (SinchHelpers.isSinchPushPayload(payload) && userId.equals(payload.get("callee"))) {
            synchronized (SinchClient.class) {
                outgoing = callsAwaitingPush.remove(payload.get("sinch"));
            }
        }
        if (outgoing == null) return new NotificationResult(false, null);
        boolean canceled = outgoing.getDetails().getEndCause() != null;
        if (!canceled) ring(outgoing);
        return new NotificationResult(true, new NotificationResult.CallResult(canceled));
    }
}
