/*
 * Binds SinchService as each activity is created and keeps the binder it returns.
 * onServiceConnected(ComponentName, IBinder) stores that binder and then calls the no-argument
 * hook. onServiceDisconnected clears it, so getSinchServiceInterface() returns null before the
 * connection and again after a loss.
 */
package com.velnezo.android.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.velnezo.android.services.SinchService;

/**
 * Binds SinchService when created; subclasses reach it through getSinchServiceInterface() and
 * hear of the connection in onServiceConnected().
 */
public class BaseActivity extends AppCompatActivity implements ServiceConnection {

    private SinchService.SinchServiceInterface mSinchServiceInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bind goes through the application context, so the binding is not tied to this
        // activity's own context.
        getApplicationContext().bindService(new Intent(this, SinchService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Only a connection from SinchService is taken, because the cast below depends on that
        // service's binder type.
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
            onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = null;
        }
    }

    /**
     * Empty by default. It runs after the field is set, so an override can call
     * getSinchServiceInterface() without a null check.
     */
    public void onServiceConnected() {
    }

    public SinchService.SinchServiceInterface getSinchServiceInterface() {
        return mSinchServiceInterface;
    }
}
