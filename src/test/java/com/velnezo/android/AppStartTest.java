/*
 * Runs the app under Robolectric from a fresh install through the age step and sign-in to the
 * members list, following each started intent by hand. The next helper takes the intent the
 * previous screen started, checks its target, launches that class with it and prints the screen
 * text. The test then checks the age range, the stored profile values and the first member card.
 */
package com.velnezo.android;

import static com.velnezo.android.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.activity.AgeActivity;
import com.velnezo.android.activity.LoginActivity;
import com.velnezo.android.activity.MainActivity;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command: the app as Android starts it after a fresh install, screen by screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Robolectric records started activities without running them, so each hop reads the started
     * intent and launches it. A wrong target fails at the class-name check.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = launch(type, intent);
        System.out.println(type.getSimpleName() + ": " + screen(activity));
        return activity;
    }

    @Test
    public void freshInstallGoesThroughAgeAndSignInToTheMembers() throws Exception {
        freshInstall();
        MainActivity launcher = launch(MainActivity.class, null);

        // A fresh install is a first launch, so MainActivity sends the user to AgeActivity before
        // any sign-in.
        AgeActivity age = next(launcher, AgeActivity.class);
        NumberPicker picker = age.findViewById(R.id.pick_age);
        assertEquals("18-99", picker.getMinValue() + "-" + picker.getMaxValue());
        picker.setValue(30);
        age.findViewById(R.id.btn_next_age).performClick();

        // After the age step the launcher runs again and, with no session yet, sends the user to
        // LoginActivity.
        LoginActivity login = next(next(age, MainActivity.class), LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_username)).setText("bob");
        ((EditText) login.findViewById(R.id.et_password)).setText("bob123");
        ((RadioButton) login.findViewById(R.id.rb_male)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        // The login callback arrives asynchronously. The screen finishes only on a code 200
        // answer, so the test waits for that.
        waitFor(login::isFinishing);

        MainActivity main = next(login, MainActivity.class);
        RecyclerView members = main.findViewById(R.id.recycle_view_members_list);
        waitFor(() -> members.getAdapter().getItemCount() == 2);
        SharedPreference pref = new SharedPreference(main);
        // Age 30 comes from the picker, MALE from the radio button, and the email and mobile from
        // the login answer's values.
        assertEquals("30 MALE bob@velnezo.test 9000000003", pref.getAge() + " " + pref.getUserType() + " "
                + pref.getString(Config.KEY_EMAIL) + " " + pref.getString(Config.KEY_MOBILE));
        laidOut(members);
        assertTrue(screen(main).contains("Alice | Age: 24 | Mumbai"));
    }
}
