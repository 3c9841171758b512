package com.sinch.android.rtc;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Sinch push relay result (the SDK is not served here).
 */
public class NotificationResult {
    private final boolean valid;
    private final CallResult callResult;

    NotificationResult(boolean valid, CallResult callResult) {
        this.valid = valid;
        this.callResult = callResult;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isCall() {
        return callResult != null;
    }

    public CallResult getCallResult() {
        return callResult;
    }

    public static class CallResult {
        private final boolean canceled;

        CallResult(boolean canceled) {
            this.canceled = canceled;
        }

        /** Calls here carry no headers. */
        public Map<String, String> getHeaders() {
            // A new empty map on each call, whereas the Sinch SDK gives the headers that the
            // caller sent with the call.
            return new HashMap<>();
        }

        public boolean isCallCanceled() {
            return canceled;
        }
    }
}
