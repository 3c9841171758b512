package com.sinch.android.rtc.calling;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Stand-in for a Sinch call (the SDK is not served here): one end of a call between two clients
 * of this process, with its state, its listeners told on the main looper, and durations measured
 * by SystemClock.
 */
public class Call {
    private static final long SIGNAL_DELAY_MS = 300;

    private final SinchClient client;
    private final String callId;
    private final String remoteUserId;
    private final List<CallListener> listeners = new CopyOnWriteArrayList<>();
    private CallState state = CallState.INITIATING;
    private Call peer;
    private long establishedAt = -1;
    private long endedAt = -1;
    private CallEndCause endCause;

    public Call(SinchClient client, String callId, String remoteUserId) {
        this.client = client;
        this.callId = callId;
        this.remoteUserId = remoteUserId;
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteUserId() {
        return remoteUserId;
    }

    public CallState getState() {
        return state;
    }

    public SinchClient getClient() {
        return client;
    }

    /** Whole seconds since the call was established, stopped when it ends. */
    public CallDetails getDetails() {
        long end = endedAt >= 0 ? endedAt : SystemClock.elapsedRealtime();
        return new CallDetails(establishedAt < 0 ? 0 : (int) ((end - establishedAt) / 1000), endCause);
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    /** Moves a new call on to progressing; false when it has ended already. */
    public boolean progress() {
        if (state != CallState.INITIATING) return false;
        state = CallState.PROGRESSING;
        tell(listener -> listener.onCallProgressing(this));
        return true;
    }

    public void askForPush(List<PushPair> pushPairs) {
        tell(listener -> listener.onShouldSendPushNotification(this, pushPairs));
    }

    /** Joins this incoming call to the caller's end. */
    public void connect(Call outgoing) {
        peer = outgoing;
        outgoing.peer = this;
        state = CallState.PROGRESSING;
    }

    public void answer() {
        if (peer == null || state != CallState.PROGRESSING) return;
        establish();
        peer.establish();
    }

    private void establish() {
        state = CallState.ESTABLISHED;
        establishedAt = SystemClock.elapsedRealtime();
        tell(listener -> listener.onCallEstablished(this));
    }

    /** Ends both ends; hanging up an ended call does nothing. */
    public void hangup() {
        if (state == CallState.ENDED) return;
        CallEndCause cause = state == CallState.ESTABLISHED ? CallEndCause.HUNG_UP : CallEndCause.CANCELED;
        end(cause);
        if (peer != null) peer.end(cause);
    }

    private void end(CallEndCause cause) {
        if (state == CallState.ENDED) return;
        state = CallState.ENDED;
        endedAt = SystemClock.elapsedRealtime();
        endCause = cause;
        client.forget(this);
        tell(listener -> listener.onCallEnded(this));
    }

    private void tell(Consumer<CallListener> event) {
        post(() -> {
            for (CallListener listener : listeners) event.accept(listener);
        });
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void postSignal(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, SIGNAL_DELAY_MS);
    }
}
