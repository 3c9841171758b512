/*
 * Shows one member's profile, named by the memberId and memberName intent extras, and offers to
 * call or chat with that member. Gender and age are loaded from the server through Retrofit and
 * filled in when the response arrives. The call button first compares the local coin balance with
 * the call rate, makes sure the call client is started and places the call. It then opens
 * OutgoingCallActivity with the new call's id. Without enough coins, it offers the purchase screen
 * instead.
 */
package com.velnezo.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.velnezo.android.R;
import com.velnezo.android.api.apiApp;
import com.velnezo.android.api.e2Client;
import com.velnezo.android.config.Config;
import com.velnezo.android.item.ApiResponse;
import com.velnezo.android.manager.CoinsDatabaseManager;
import com.velnezo.android.manager.SharedPreference;
import com.sinch.android.rtc.MissingPermissionException;
import com.sinch.android.rtc.calling.Call;

import java.util.ArrayList;

import retrofit2.Callback;
import retrofit2.Response;

public class ProfileDetailsActivity extends BaseActivity {

    private TextView mName;
    TextView mGender, mAge;
    private ImageButton btnChat, btnCall;
    private SharedPreference pref;
    /**
     * Request code for the chat screen, passed to startActivityForResult.
     */
    public static int ACTION_START_CHAT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_details);
        pref = new SharedPreference(this);

        // read member from intent:
        Intent intent = getIntent();
        String memberId = intent.getStringExtra("memberId");
        String memberName = intent.getStringExtra("memberName");
        getSupportActionBar().setTitle(memberName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mName = findViewById(R.id.member_name);
        mGender = findViewById(R.id.member_gender);
        mAge = findViewById(R.id.member_age);

        //defining ui components
        btnCall = findViewById(R.id.btn_call);
        btnChat = findViewById(R.id.btn_chat);

        btnCall.setOnClickListener(view -> {
            // Calling needs strictly more available call coins than the per-minute rate; with a
            // balance equal to the rate, the purchase dialog is shown instead.
            if (CoinsDatabaseManager.getInstance(this).getAvailCallCoins() > pref.getCallRate()) {
                // Starting the client may not finish at once, so isStarted is checked again below
                // and a not-yet-started client leads to the "Unable To Place Call" toast.
                if (!getSinchServiceInterface().isStarted()){
                    getSinchServiceInterface().startSinchClient();
                }
                if (memberId.isEmpty()){
                    Toast.makeText(this, "Something Went Wrong", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    if (getSinchServiceInterface().isStarted()) {
                        // A null call means the service could not create one, and the screen stays
                        // here.
                        Call call = getSinchServiceInterface().callUser(memberId);
                        if (call == null) {
                            // Service failed for some reason, show a Toast and abort
                            Toast.makeText(this, "Service is not started. Try stopping the service and starting it again before "
                                            + "placing a call.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        String callId = call.getCallId();
                        Intent callScreen = new Intent(this, OutgoingCallActivity.class);
                        // No call type extra is added, so OutgoingCallActivity keeps its default
                        // outgoing type when it stores the call history.
                        callScreen.putExtra("CALL_ID", callId);
                        startActivity(callScreen);
                    } else {
                        Toast.makeText(ProfileDetailsActivity.this, "Unable To Place Call", Toast.LENGTH_SHORT).show();
                    }
                } catch (MissingPermissionException e) {
                    // The call client reports the exact permission it lacks, and only that
                    // permission is requested, with request code 0.
                    ActivityCompat.requestPermissions((Activity) view.getContext(), new String[]{e.getRequiredPermission()}, 0);
                }
            } else {
                // The OK button leads to BPackageActivity; Cancel just closes the dialog.
                showMessageOKCancel((dialog, which) -> {
                    startActivity(new Intent(ProfileDetailsActivity.this, BPackageActivity.class));
                });
            }
        });

        btnChat.setOnClickListener(view -> {

            Intent in = new Intent(this, ChatActivity.class);
            in.putExtra(Config.INTENT_KEY_CHAT_FRIEND, memberName);

            ArrayList<CharSequence> idList = new ArrayList<>();
            // The chat screen takes a list of ids, so the single member id is wrapped in a
            // one-element list.
            idList.add(memberId);

            in.putCharSequenceArrayListExtra(Config.INTENT_KEY_CHAT_ID, idList);
            startActivityForResult(in, ACTION_START_CHAT);
        });
        mName.setText(memberName);
        loadMemberProfile(memberId);
    }

    private void showMessageOKCancel(DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ProfileDetailsActivity.this)
                .setMessage(R.string.coins_not_avail_message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    private void loadMemberProfile(String memberId) {

        // Only the enqueue happens here; Retrofit performs the request off the main thread and
        // returns the result through the callbacks below.
        runOnUiThread(() -> {
            apiApp apiService = e2Client.getClient().create(apiApp.class); //create an instance
            retrofit2.Call<ApiResponse> response = apiService.getMemberProfile(memberId);   //calling the api
            response.enqueue(new Callback<ApiResponse>() {   //executing the api in background thread
                @Override
                public void onResponse(@NonNull retrofit2.Call<ApiResponse> call, @NonNull Response<ApiResponse> response) {
                    if (response.body() != null && response.body().getCode() == 200) {
                        String gender = "";
                        String age = "";

                        // The response is a list of name/value pairs scanned in full; a later
                        // entry with the same name overwrites an earlier one, and a missing gender
                        // or age leaves that label empty.
                        for (int i = 0; i < response.body().getValues().size(); i++) {

                            if (response.body().getValues().get(i).getName().equals("name")) {
                                response.body().getValues().get(i).getValue();
                            }

                            if (response.body().getValues().get(i).getName().equals("gender")) {
                                gender = response.body().getValues().get(i).getValue();
                            }

                            if (response.body().getValues().get(i).getName().equals("age")) {
                                age = response.body().getValues().get(i).getValue();
                            }
                        }

                        mGender.setText(gender);
                        mAge.setText(age);
                    }
                }

                @Override
                public void onFailure(@NonNull retrofit2.Call<ApiResponse> call, Throwable t) {
                    // A network or parsing failure is shown as a toast, and the gender and age
                    // labels stay unchanged.
                    Toast.makeText(ProfileDetailsActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
