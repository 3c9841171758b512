package com.velnezo.android.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the ring-back tone while the callee is being reached, with the platform tone generator.
 */
public class AudioPlayer {
    private ToneGenerator mProgressTone;

    public AudioPlayer(Context context) {
    }

    public void playProgressTone() {
        stopProgressTone();
        mProgressTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        mProgressTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void stopProgressTone() {
        if (mProgressTone != null) {
            mProgressTone.stopTone();
            mProgressTone.release();
            mProgressTone = null;
        }
    }
}
