/*
 * Asks for the user's age with a number picker limited to 18 through 99, saves it to preferences
 * as text, marks the first launch as finished and then opens the main screen.
 */
package com.velnezo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velnezo.android.R;
import com.velnezo.android.manager.SharedPreference;

public class AgeActivity extends AppCompatActivity {

    private SharedPreference pref;
    private Button btnNext;
    private NumberPicker agePicker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new SharedPreference(this);
        setContentView(R.layout.activity_age);

        agePicker = findViewById(R.id.pick_age);

        agePicker.setMinValue(18);
        agePicker.setMaxValue(99);

        btnNext = findViewById(R.id.btn_next_age);

        btnNext.setOnClickListener(view -> {
            try {
                // The age is stored as its decimal text, so a picker showing 25 saves "25". If
                // saving or launching throws, the message appears as a toast and the user stays on
                // this screen.
                pref.setAge(String.valueOf(agePicker.getValue()));
                launchHomeScreen();

            } catch (Exception e) {
                Toast.makeText(AgeActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }

        });

    }

    private void launchHomeScreen() {
        // The first-launch flag is cleared before MainActivity starts, and finish() drops this
        // screen from the back stack so Back does not return to it.
        pref.setFirstTimeLaunch(false);
        startActivity(new Intent(AgeActivity.this, MainActivity.class));
        finish();
    }
}
