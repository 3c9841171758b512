/*
 * Drives the screen for one outgoing voice call, looked up by the call id passed in the intent
 * once the call service is connected. A SinchCallListener reacts to the call's progress,
 * establishment and end: it plays or stops the progress tone, sets the audio route and sends push
 * pairs to the server. While the activity is resumed, a Timer refreshes the duration every 500 ms
 * and debits call coins through updateCallDuration. The proximity sensor blanks and locks the
 * screen during an established call. When the call ends, the call is hung up and a history record
 * is written to CallDatabaseManager.
 */
package com.velnezo.android.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velnezo.android.R;
import com.velnezo.android.api.apiApp;
import com.velnezo.android.api.e2Client;
import com.velnezo.android.config.Config;
import com.velnezo.android.item.ApiResponse;
import com.velnezo.android.manager.CallDatabaseManager;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.model.Coins;
import com.velnezo.android.model.VoiceCalls;
import com.velnezo.android.player.AudioPlayer;
import com.velnezo.android.utilities.UiUtils;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.calling.CallState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Callback;
import retrofit2.Response;

public class OutgoingCallActivity extends BaseActivity implements SensorEventListener {

    private static final int PERMISSION_REQUEST_CODE = 10003;
    private AudioPlayer mAudioPlayer;
    private TextView mCallDuration, mCallState, mCallerName;
    private ImageButton btnMic, btnSpeaker;
    /**
     * mCallType starts as the outgoing type and is replaced only when the intent carries
     * Config.VOICE_CALL_TYPE; storeCallToDB uses it to choose which side is caller and which is
     * callee, and mDatetime is stamped once in onCreate as the call's start time.
     */
    private String mCallId, remoteUser = "", mDatetime = "", mCallType = Config.VOICE_OUT_CALL;
    private Call call;
    private UpdateCallDurationTask mDurationTask;
    private SharedPreference pref;
    private boolean isOnSpeaker = false,
            isMute = false;
    /**
     * Latest call duration in whole seconds, copied from the call details on each timer tick.
     */
    private int voiceSeconds = 0;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private View mCallingBlacksreen;
    private Timer mTimer;
    /**
     * startCall forces one debit early in the call, and mLastBilledMinute is the last whole minute
     * already charged, so each minute is billed at most once even though the timer fires twice a
     * second.
     */
    private boolean minuteEnd = true, startCall = true;
    private int mLastBilledMinute = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first value is the proximity distance; the branch below treats a reading of exactly
        // 0 as the phone being held against the face.
        float distance = event.values[0];

        //reducing screen brightness
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        if (distance == 0) {
            // only dim the screen once the call is established
            if (call != null && call.getState() == CallState.ESTABLISHED) {
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                layoutParams.screenBrightness = 0;
                getWindow().setAttributes(layoutParams);

                //disabling all other views:
                ViewGroup viewGroup = (ViewGroup) findViewById(R.id.root_view).getParent();
                // The whole view tree is disabled so that cheek touches on the black screen cannot
                // press hang-up, mute or speaker.
                UiUtils.enableDisableViewGroup(viewGroup, false);
                UiUtils.setFullscreen(this, true);

                //setting black screen
                mCallingBlacksreen.setVisibility(View.VISIBLE);
            }
        } else {
            // Any non-zero reading undoes the blanking, whatever state the call is in: brightness
            // goes back to the system setting, views are enabled again and the black overlay is
            // hidden.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(layoutParams);

            //enable views:
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.root_view).getParent();
            UiUtils.enableDisableViewGroup(viewGroup, true);
            UiUtils.setFullscreen(this, false);

            //hiding black screen
            mCallingBlacksreen.setVisibility(View.GONE);

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Back is swallowed, so the screen can be left only through the hang-up button or the end of
     * the call.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // keep screen on while call ongoing
        Window win = getWindow();
        // These flags let the call screen show over the lock screen, turn the display on and keep
        // it on for the whole call.
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The sensor is only looked up here; listening starts in onResume and stops in onPause, so
        // no readings arrive while the activity is in the background.
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        setContentView(R.layout.activity_outgoing_call);
        pref = new SharedPreference(this);
        btnMic = findViewById(R.id.btn_mute_call);
        btnSpeaker = findViewById(R.id.btn_speaker_call);
        mCallingBlacksreen = findViewById(R.id.calling_blackscreen);
        //speaker button listener
        btnSpeaker.setOnClickListener(v -> {
            // The speaker toggle switches the audio route and the automatic-routing preference
            // together, so that automatic routing does not undo the choice; isOnSpeaker mirrors
            // the current state and the icon.
            AudioController audioController = getSinchServiceInterface().getAudioController();
            if (isOnSpeaker) {
                audioController.disableSpeaker();
                audioController.enableAutomaticAudioRouting(true, AudioController.UseSpeakerphone.SPEAKERPHONE_FALSE);
                btnSpeaker.setImageResource(R.drawable.ic_volume_up);
                isOnSpeaker = false;
            } else {
                audioController.enableSpeaker();
                audioController.enableAutomaticAudioRouting(true, AudioController.UseSpeakerphone.SPEAKERPHONE_TRUE);
                btnSpeaker.setImageResource(R.drawable.ic_volume_off);
                isOnSpeaker = true;
            }
        });
        //mic button listener
        btnMic.setOnClickListener(v -> {
            // The mute toggle flips the microphone through the call service's audio controller and
            // keeps isMute and the icon in step.
            AudioController audioController = getSinchServiceInterface().getAudioController();
            if (isMute) {
                audioController.unmute();
                btnMic.setImageResource(R.drawable.ic_keyboard_voice);
                isMute = false;
            } else {
                audioController.mute();
                btnMic.setImageResource(R.drawable.ic_mic_off);
                isMute = true;
            }
        });
        mAudioPlayer = new AudioPlayer(this);
        mCallDuration = findViewById(R.id.callDuration);
        mCallerName = findViewById(R.id.remoteUser);
        mCallState = findViewById(R.id.callState);
        Button endCallButton = findViewById(R.id.hangupButton);
        endCallButton.setOnClickListener(v -> endCall());

        // The caller that starts this screen supplies CALL_ID; the call object itself is fetched
        // only in onServiceConnected, because the service interface is not ready here.
        mCallId = getIntent().getStringExtra("CALL_ID");
        String callType = getIntent().getStringExtra(Config.VOICE_CALL_TYPE);
        if (callType != null)
            mCallType = callType;

        Calendar calendar = Calendar.getInstance();
        // Locale.ENGLISH keeps the digits and separators fixed whatever the device locale is, so
        // every stored timestamp has the same shape.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
        mDatetime = dateFormat.format(calendar.getTime());

        // The call needs the microphone; if RECORD_AUDIO is missing, the screen stays open while
        // the system prompt is shown.
        if (!checkSelfPermissions())
            requestPermission();

    }

    private boolean checkSelfPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST_CODE
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes are ignored.
        if (PERMISSION_REQUEST_CODE != requestCode) return;

        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // After a denial, the request is offered again only when the system says a rationale
        // should be shown; a permanent denial ends the flow silently.
        if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                showMessageOKCancel(((dialog, which) ->
                   requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE)
                ));
            }
        }
    }

    private void showMessageOKCancel(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.read_write_permissions)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public void onServiceConnected() {
        // If the id no longer matches a call, for example because it has already ended, the screen
        // closes at once instead of showing an empty call.
        call = getSinchServiceInterface().getCall(mCallId);
        if (call != null) {
            call.addCallListener(new SinchCallListener());
            mCallerName.setText(call.getRemoteUserId());
            mCallState.setText(call.getState().toString());
            this.remoteUser = call.getRemoteUserId();
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot take new tasks, so onResume always creates a fresh Timer and
        // task instead of reusing these.
        mDurationTask.cancel();
        mTimer.cancel();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mTimer = new Timer();
        mDurationTask = new UpdateCallDurationTask();
        // The first run has no delay and later runs come every 500 ms, so the duration label
        // changes within half a second of each new second.
        mTimer.schedule(mDurationTask, 0, 500);
        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void endCall() {
        mAudioPlayer.stopProgressTone();
        // The call is fetched again by id instead of using the field, and finish runs even when no
        // call is found, so hang-up always closes the screen.
        call = getSinchServiceInterface().getCall(mCallId);
        if (call != null) {
            call.hangup();
        }
        finish();
    }

    private String formatTimespan(int timespan) {
        // For example, 125 seconds gives minute 2 and seconds 5, formatted as "02:05".
        long minute = timespan / 60;
        long seconds = timespan % 60;
        return String.format(Locale.US, "%02d:%02d", minute, seconds);
    }

    private void updateCallDuration() {
        call = getSinchServiceInterface().getCall(mCallId);
        if (call != null) {
            // The call's own duration is the source of truth, so pauses of the timer while the
            // activity is in the background lose no seconds.
            mCallDuration.setText(formatTimespan(call.getDetails().getDuration()));
            voiceSeconds = call.getDetails().getDuration();
            int min = voiceSeconds /60;

            Log.d("CALL", "Update Duration: " + min);

            // debit coins at call start and once per started minute
            if (min > mLastBilledMinute || (startCall && voiceSeconds > 1)){
                // Only users whose stored type equals Config.KEY_MALE are debited; for other users
                // the minute counter still advances, so no charges build up for later.
                if (pref.getUserType().equals(Config.KEY_MALE)) {
                    Coins coins = new Coins();
                    coins.mid = pref.getString(Config.USERNAME);
                    coins.call_coins = pref.getCallRate();
                    coins.chat_coins = 0;
                    coins.txnType = Config.DEBIT;
                    coins.description = "Voice Call With: " + this.remoteUser;
                    coins.txnDatetime = System.currentTimeMillis();
                    CoinsDatabaseManager.getInstance(this).addCoinTxn(coins);
                }
                Log.d("CALL", "Before Assign: " + mLastBilledMinute);
                // The billed minute and the start flag are updated after the optional debit, so
                // the same minute is never matched twice.
                mLastBilledMinute = min;
                startCall = false;
                Log.d("CALL", "After Assign: " + mLastBilledMinute);
            }
        }
    }

    private class UpdateCallDurationTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask runs on the timer's background thread, while updateCallDuration touches
            // views, so the work is posted to the UI thread.
            OutgoingCallActivity.this.runOnUiThread(() -> OutgoingCallActivity.this.updateCallDuration());
        }
    }

    private void storeCallToDB() {
        VoiceCalls calls = new VoiceCalls();
        // For an incoming type the remote user is the caller and the local username the callee;
        // every other type, the default outgoing one included, is stored the other way round.
        if (this.mCallType.equals(Config.VOICE_IN_CALL)) {
            calls.call_from = this.remoteUser;
            calls.call_to = pref.getString(Config.USERNAME);
        } else {
            calls.call_from = pref.getString(Config.USERNAME);
            calls.call_to = this.remoteUser;
        }
        calls.sender_name_number = this.remoteUser;
        calls.datetime = this.mDatetime;
        calls.voiceCallType = this.mCallType;
        // The stored duration is the label text, that is the last value the timer wrote in mm:ss
        // form, not a fresh reading from the call.
        calls.call_duration = mCallDuration.getText().toString();
        CallDatabaseManager.getInstance(this).addcalls(calls);
    }

    class SinchCallListener implements CallListener {

        private SinchCallListener() {
        }

        @Override
        public void onCallEnded(Call call) {
            call.getDetails().getEndCause();
            mAudioPlayer.stopProgressTone();
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

            // The end cause is shown in a custom toast layout so the user sees why the call ended.
            String endMsg = "Call ended: " + call.getDetails().getEndCause().toString();

            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.voice_info_toast,
                    findViewById(R.id.custom_toast_container));
            TextView text = layout.findViewById(R.id.textViewToast);
            text.setText(endMsg);
            Toast toast = new Toast(getApplicationContext());
            toast.setGravity(Gravity.BOTTOM, 0, 40);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
            // endCall hangs up and calls finish; storeCallToDB runs afterwards on the same thread,
            // so the duration label still holds the final value.
            endCall();
            storeCallToDB();
        }

        @Override
        public void onCallEstablished(Call call) {
            mAudioPlayer.stopProgressTone();
            mCallState.setText(call.getState().toString());
            // Volume keys now control the voice-call stream, and audio starts on the earpiece,
            // matching the speaker button's initial off state.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            AudioController audioController = getSinchServiceInterface().getAudioController();
            audioController.disableSpeaker();
            audioController.enableAutomaticAudioRouting(true, AudioController.UseSpeakerphone.SPEAKERPHONE_FALSE);
        }

        @Override
        public void onCallProgressing(Call call) {
            mAudioPlayer.playProgressTone();
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
            // The request is only enqueued on this thread; Retrofit runs the network call in the
            // background and, on Android, delivers the callbacks on the main thread, where the
            // Toasts are shown.
            Thread mThread = new Thread(() -> {
                apiApp apiService = e2Client.getClient().create(apiApp.class); //create an instance
                retrofit2.Call<ApiResponse> response = apiService.sendNotification(pushPairs);   //calling the api
                response.enqueue(new Callback<ApiResponse>() {   //executing the api in background thread
                    @Override
                    public void onResponse(@NonNull retrofit2.Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                        // A toast appears only for a body with code 200; other codes and empty
                        // bodies are ignored silently.
                        if (response.body() != null && response.body().getCode() == 200) {
                            Toast.makeText(OutgoingCallActivity.this.getApplicationContext(), response.body().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    @Override
                    public void onFailure(@NonNull retrofit2.Call<ApiResponse> call, @NonNull Throwable t) {
                        Toast.makeText(OutgoingCallActivity.this.getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });

            });
            mThread.start();
        }
    }
}
