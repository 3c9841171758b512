package com.sinch.android.rtc.calling;

/**
 * Stand-in for the Sinch call details (the SDK is not served here).
 */
public class CallDetails {
    private final int duration;
    private final CallEndCause endCause;

    CallDetails(int duration, CallEndCause endCause) {
        this.duration = duration;
        this.endCause = endCause;
    }

    public int getDuration() {
        return duration;
    }

    /** Null until the call has ended. */
    public CallEndCause getEndCause() {
        return endCause;
    }
}
