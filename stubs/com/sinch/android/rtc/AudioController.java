package com.sinch.android.rtc;

import android.content.Context;
import android.media.AudioManager;

/**
 * Stand-in for the Sinch audio controller (the SDK is not served here): it acts on the platform
 * AudioManager.
 */
public class AudioController {
    public enum UseSpeakerphone { SPEAKERPHONE_TRUE, SPEAKERPHONE_FALSE }

    private final AudioManager audioManager;

    AudioController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void mute() {
        audioManager.setMicrophoneMute(true);
    }

    public void unmute() {
        audioManager.setMicrophoneMute(false);
    }

    public void enableSpeaker() {
        audioManager.setSpeakerphoneOn(true);
    }

    public void disableSpeaker() {
        audioManager.setSpeakerphoneOn(false);
    }

    public void enableAutomaticAudioRouting(boolean enabled, UseSpeakerphone useSpeakerphone) {
        if (enabled) audioManager.setSpeakerphoneOn(useSpeakerphone == UseSpeakerphone.SPEAKERPHONE_TRUE);
    }
}
