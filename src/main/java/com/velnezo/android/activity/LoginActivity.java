/*
 * Collects user name, password and gender, and sends them with the stored token and the device's
 * ANDROID_ID to the login call. On success it records the session in SharedPreference and opens
 * MainActivity. tokenReceiver lives from onCreate to onDestroy and saves each broadcast token
 * under DEVICE_TOKEN. login() sends whatever is stored there at click time. e2Client posts
 * Retrofit callbacks to the main looper, so the callback may touch views and start activities
 * directly.
 */
package com.velnezo.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velnezo.android.R;
import com.velnezo.android.api.apiApp;
import com.velnezo.android.api.e2Client;
import com.velnezo.android.config.Config;
import com.velnezo.android.item.ApiResponse;
import com.velnezo.android.manager.SharedPreference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs a member in with user name, password and gender, and keeps the FCM token that
 * FCMNotificationService broadcasts.
 */
public class LoginActivity extends AppCompatActivity {

    private SharedPreference pref;
    private EditText etUsername, etPassword;
    private RadioGroup rgGender;

    private final BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast overwrites the stored token, so the latest one is what gets sent.
            pref.setString(Config.DEVICE_TOKEN, intent.getStringExtra("token"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        pref = new SharedPreference(this);
        // LocalBroadcastManager delivers only within this app's process, and only while the
        // receiver is registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter(Config.ACTION_FCM_TOKEN));

        etUsername = findViewById(R.id.et_username);
        etPassword = findViewById(R.id.et_password);
        rgGender = findViewById(R.id.rg_gender);
        Button btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(view -> login());
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        super.onDestroy();
    }

    private void login() {
        String username = etUsername.getText().toString().trim();
        // The user name is trimmed, but the password is sent exactly as typed, spaces included.
        String password = etPassword.getText().toString();
        int checked = rgGender.getCheckedRadioButtonId();
        // getCheckedRadioButtonId returns -1 when no gender is chosen. All three inputs must be
        // given before any request is made.
        if (username.isEmpty() || password.isEmpty() || checked == -1) {
            Toast.makeText(this, "Please enter user name, password and gender", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any checked button other than rb_male counts as female.
        String gender = checked == R.id.rb_male ? Config.KEY_MALE : Config.KEY_FEMALE;
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        Call<ApiResponse> call = e2Client.getClient().create(apiApp.class)
                .login(pref.getString(Config.DEVICE_TOKEN), deviceId, username, password, gender);
        call.enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Success needs a parsed body with code 200. An HTTP error or an unreadable body
                // leaves body() null and falls through to the generic message.
                if (response.body() != null && response.body().getCode() == 200) {
                    pref.setString(Config.USERNAME, username);
                    pref.setUserType(gender);
                    // Only values named email and mobile are kept and other names are skipped. A
                    // missing one leaves the earlier stored value in place.
                    for (ApiResponse.Value value : response.body().getValues()) {
                        if (value.getName().equals("email")) pref.setString(Config.KEY_EMAIL, value.getValue());
                        if (value.getName().equals("mobile")) pref.setString(Config.KEY_MOBILE, value.getValue());
                    }
                    // The logged-in flag is set after the other fields, so MainActivity, which
                    // checks it on start, finds the user name and type already stored.
                    pref.setLoggedin(true);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                } else if (response.body() != null) {
                    Toast.makeText(LoginActivity.this, response.body().getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(LoginActivity.this, "Something Went Wrong", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Network or conversion failures show the throwable's message.
                Toast.makeText(LoginActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
