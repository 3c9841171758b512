/*
 * Exercises the home flow end to end under Robolectric, using shared helpers from TestSupport to
 * seed preferences and database data and to poll until asynchronous work shows up. Launcher
 * routing depends on two preference flags, and sign-in is refused without a gender or with wrong
 * details. The member list combines each member's status flag and timestamp into an icon, loads
 * pictures asynchronously and opens a profile on click. Leaving the members tab must stop its live
 * updates, and the calls tab lists stored calls. The private helpers read what the list is
 * showing.
 */
package com.velnezo.android;

import static com.velnezo.android.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnezo.android.activity.AgeActivity;
import com.velnezo.android.activity.LoginActivity;
import com.velnezo.android.activity.MainActivity;
import com.velnezo.android.activity.ProfileDetailsActivity;
import com.velnezo.android.activity.ui.home.HomeFragment;
import com.velnezo.android.config.Config;
import com.velnezo.android.manager.SharedPreference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    /**
     * Polls until the adapter reports both seeded members before laying the list out, so later
     * child lookups by position find real cards; it assumes the adapter is already set when
     * polled.
     */
    private static RecyclerView members(MainActivity main) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.recycle_view_members_list);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        return laidOut(list);
    }

    /** The online icon that the card at this position shows, once Picasso has set it. */
    private static int statusIcon(RecyclerView list, int position) {
        // The list is laid out again on every call because the polling loops call this repeatedly
        // while rows are rebound.
        return shownResource(laidOut(list).getChildAt(position).findViewById(R.id.member_status));
    }

    /** The resource that Picasso decoded into the view, once it has. */
    private static int shownResource(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Returns 0 while the view still holds something other than a decoded bitmap, so callers
        // inside waitFor keep polling instead of failing early.
        return drawable instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) drawable).getBitmap()).getCreatedFromResId() : 0;
    }

    /**
     * Writes isOnline and timestamp together under users/<member>/status, replacing whatever
     * status map was there before.
     */
    private static void status(String member, boolean online, long timestamp) {
        Map<String, Object> status = new HashMap<>();
        status.put("isOnline", online);
        status.put("timestamp", timestamp);
        FirebaseDatabase.getInstance().getReference().child("users").child(member).child("status").setValue(status);
    }

    @Test
    public void launcherRoutesFirstLaunchSignedOutAndSignedIn() throws Exception {
        // The preference object wraps the freshly reset application, so flag changes made through
        // it are seen by the next launch.
        SharedPreference pref = new SharedPreference(freshInstall());
        MainActivity main = launch(MainActivity.class, null);
        assertEquals(AgeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Clearing the first-launch flag alone is expected to route to sign-in; setting the
        // logged-in flag is then expected to show the home fragment in place.
        pref.setFirstTimeLaunch(false);
        main = launch(MainActivity.class, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pref.setLoggedin(true);
        main = launch(MainActivity.class, null);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongCredentials() throws Exception {
        freshInstall();
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.et_username)).setText("bob");
        ((EditText) login.findViewById(R.id.et_password)).setText("bob123");
        login.findViewById(R.id.btn_login).performClick();
        // Username and password are filled but no gender is chosen, so the first click is rejected
        // before any lookup.
        assertEquals("Please enter user name, password and gender", ShadowToast.getTextOfLatestToast());
        ((RadioButton) login.findViewById(R.id.rb_female)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        // The credential check finishes asynchronously, so the wrong-details toast is polled for;
        // the activity must stay open and the logged-in flag must stay false.
        waitFor(() -> "Wrong user name, password or gender".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(new SharedPreference(login).isLoggedin());
    }

    @Test
    public void membersShowPicturesLiveStatusAndOpenTheProfile() throws Exception {
        signedIn("bob", Config.KEY_MALE);
        // Both members report isOnline true, but only alice, whose timestamp is far in the future,
        // is expected online; priya's timestamp of 1000 is expected to show offline, so the icon
        // depends on the timestamp as well as the flag.
        status("alice", true, Long.MAX_VALUE / 4);
        status("priya", true, 1000);
        MainActivity main = launch(MainActivity.class, null);
        RecyclerView list = members(main);
        DatabaseReference users = FirebaseDatabase.getInstance().getReference().child("users");
        waitFor(() -> statusIcon(list, 0) == R.drawable.ic_online && statusIcon(list, 1) == R.drawable.ic_offline);
        Object[] own = new Object[1];
        // Reads the signed-in member's own status once, to check that opening the home screen
        // marked bob as online.
        users.child("bob").child("status").addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { own[0] = ((Map) snapshot.getValue()).get("isOnline"); }
            public void onCancelled(DatabaseError error) { }
        });
        idle();
        assertEquals(true, own[0]);
        // Flipping alice's flag to false must change her icon without relaunching the screen.
        users.child("alice").child("status").child("isOnline").setValue(false);
        waitFor(() -> statusIcon(list, 0) == R.drawable.ic_offline);
        // Priya's status becomes a map with no timestamp; the main looper is then advanced 30
        // seconds so work scheduled on it runs before her icon is expected to turn online.
        users.child("priya").child("status").setValue(Collections.singletonMap("isOnline", true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> statusIcon(list, 1) == R.drawable.ic_online);

        ImageView pictureOfPriya = laidOut(list).getChildAt(1).findViewById(R.id.member_profile_pic);
        // Priya's picture stays on the ic_user placeholder, while alice's must end up as a decoded
        // bitmap from some other resource.
        assertEquals(R.drawable.ic_user, shadowOf(pictureOfPriya.getDrawable()).getCreatedFromResId());
        waitFor(() -> {
            ImageView pictureOfAlice = laidOut(list).getChildAt(0).findViewById(R.id.member_profile_pic);
            return pictureOfAlice.getDrawable() instanceof BitmapDrawable && shownResource(pictureOfAlice) != R.drawable.ic_user;
        });

        // The card click only records the next intent in Robolectric, so the profile screen is
        // launched by hand with that intent.
        list.getChildAt(0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ProfileDetailsActivity profile = launch(ProfileDetailsActivity.class, intent);
        assertEquals("Alice", profile.getSupportActionBar().getTitle().toString());
        TextView gender = profile.findViewById(R.id.member_gender);
        waitFor(() -> "FEMALE".contentEquals(gender.getText()));
        assertEquals("24", ((TextView) profile.findViewById(R.id.member_age)).getText().toString());

        // Reads the fragment's private CountDownTimer by reflection so the test can check below
        // that it gets cancelled.
        Field timer = HomeFragment.class.getDeclaredField("detectFriendOnline");
        timer.setAccessible(true);
        CountDownTimer refresh = (CountDownTimer) timer.get(main.getSupportFragmentManager().findFragmentById(R.id.container));
        int[] redrawn = {0};
        // Counts whole-list change notifications from the moment the messages tab is opened.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onChanged() { redrawn[0]++; }
        });
        main.findViewById(R.id.btn_messages).performClick();
        idle();
        // A status change after leaving the tab must cause no redraw, showing that the listeners
        // and the timer are stopped.
        users.child("alice").child("status").child("isOnline").setValue(true);
        idle();
        assertEquals(0, redrawn[0]);
        assertTrue(shadowOf(refresh).isCancelled());
    }

    @Test
    public void callHistoryListsTheStoredCalls() throws Exception {
        signedIn("bob", Config.KEY_MALE);
        // One outgoing voice call from bob to alice is stored before launch; the calls tab must
        // show it first, with the other party, the duration and the time written by loggedCall.
        loggedCall("bob", "alice", Config.VOICE_OUT_CALL);
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.btn_calls).performClick();
        idle();
        laidOut(main.findViewById(R.id.recycle_view_page_fragment));
        assertTrue(screen(main).startsWith("alice | 00:42 | 16-12-2026 10:00:00"));
    }
}
