package com.sinch.android.rtc.calling;

import com.sinch.android.rtc.SinchClient;

/**
 * Stand-in for the Sinch incoming call listener (the SDK is not served here).
 */
public interface CallClientListener {
    void onIncomingCall(SinchClient client, Call call);
}
