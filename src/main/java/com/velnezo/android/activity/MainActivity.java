/*
 * Routes each launch: a first launch goes to AgeActivity and a signed-out user to LoginActivity,
 * finishing this screen each time. Otherwise it shows the tab layout with HomeFragment and starts
 * the chat service. As a BaseActivity it binds SinchService, and once bound it starts the Sinch
 * client for a signed-in user. Razorpay results arrive here and are handed to PackagesFragment
 * when it is the fragment shown.
 */
package com.velnezo.android.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.velnezo.android.R;
import com.velnezo.android.activity.ui.home.HomeFragment;
import com.velnezo.android.activity.ui.message.MessagesFragment;
import com.velnezo.android.activity.ui.packages.PackagesFragment;
import com.velnezo.android.activity.ui.voice.VoiceCallsFragment;
import com.velnezo.android.manager.SharedPreference;
import com.velnezo.android.services.FireChatUtilService;
import com.razorpay.PaymentResultListener;

/**
 * The launcher: sends a first launch to the age step and a signed-out user to the sign-in, else
 * shows the members, messages, calls and packages tabs.
 */
public class MainActivity extends BaseActivity implements PaymentResultListener {

    private SharedPreference pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate binds SinchService before the checks below, so the bind happens on the
        // redirect paths too.
        super.onCreate(savedInstanceState);
        pref = new SharedPreference(this);

        // Age is checked before sign-in, so a fresh install sees the age step first. The return
        // after finish() keeps onCreate from going on to set up the tabs.
        if (pref.isFirstTimeLaunch()) {
            startActivity(new Intent(this, AgeActivity.class));
            finish();
            return;
        }
        if (!pref.isLoggedin()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_home).setOnClickListener(v -> showFragment(new HomeFragment()));
        findViewById(R.id.btn_messages).setOnClickListener(v -> showFragment(new MessagesFragment()));
        findViewById(R.id.btn_calls).setOnClickListener(v -> showFragment(new VoiceCallsFragment()));
        findViewById(R.id.btn_packages).setOnClickListener(v -> showFragment(new PackagesFragment()));
        // On recreation the fragment manager restores the shown tab, so Home is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            showFragment(new HomeFragment());
        }

        FireChatUtilService.startServiceFireChat(getApplicationContext());
    }

    private void showFragment(Fragment fragment) {
        // Each tap builds a new fragment, which replaces whatever is in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onServiceConnected() {
        // The client is started once per service; a later connection finds it started and does
        // nothing.
        if (pref.isLoggedin() && !getSinchServiceInterface().isStarted()) {
            getSinchServiceInterface().startSinchClient();
        }
    }

    /**
     * Checkout answers the activity that opened it; the Packages tab opened it from here.
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentId) {
        // If any other fragment is in the container, the result is dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof PackagesFragment) {
            ((PackagesFragment) fragment).onPaymentSuccess(razorpayPaymentId);
        }
    }

    @Override
    public void onPaymentError(int code, String response) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof PackagesFragment) {
            ((PackagesFragment) fragment).onPaymentError(code, response);
        }
    }
}
