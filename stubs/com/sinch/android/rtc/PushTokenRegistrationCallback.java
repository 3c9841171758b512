package com.sinch.android.rtc;

/**
 * Stand-in for the Sinch push token registration callback (the SDK is not served here).
 */
public interface PushTokenRegistrationCallback {
    void tokenRegistered();

    void tokenRegistrationFailed(SinchError error);
}
