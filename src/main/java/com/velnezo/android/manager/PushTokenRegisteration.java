/*
 * Receives push-token registration results from the Sinch RTC client, but neither the success nor
 * the failure callback acts on them.
 */
package com.velnezo.android.manager;

import com.sinch.android.rtc.PushTokenRegistrationCallback;
import com.sinch.android.rtc.SinchError;

public class PushTokenRegisteration implements PushTokenRegistrationCallback {
    @Override
    public void tokenRegistered() {

    }

    @Override
    public void tokenRegistrationFailed(SinchError error) {

    }

    private void registerPushToken(String pushToken) {
    }
}
