package com.sinch.android.rtc;

import java.util.Map;

/**
 * Stand-in for the Sinch helpers (the SDK is not served here).
 */
public class SinchHelpers {
    /** A push from a call carries the call id under "sinch". */
    public static boolean isSinchPushPayload(Map<String, String> payload) {
        return payload != null && payload.containsKey("sinch");
    }
}
